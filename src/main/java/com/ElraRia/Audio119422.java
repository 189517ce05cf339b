/*
 * Shows one audio playlist with a player bar and keeps it in step with a bound playback service
 * and a bound download-cache service. The list is built straight from resource arrays or, when its
 * tracks need expanding, comes from a playlist manager service that loads a saved file or expands
 * them and answers by local broadcast. Playback broadcasts, a one-second poll and a pause blinker
 * drive the buttons, seek bar, times and title. Shuffle and repeat persist in a named preferences
 * file. Row menus set a track as a system sound, share it, show its details, or manage downloads
 * and playback.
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
 * Acts as the click listener for the player bar buttons and as the adapter's row-click and
 * row-context-menu listener, so input from the controls and from the rows all arrives in this one
 * object.
 */
public class Audio119422 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean playbackEnabled = true;

    /**
     * Dark swatch colour from onToolbarSwatchReady, painted behind the music controls; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through ThemeResolver; the share actions use it to name the
     * theme when there is no track text to send.
     */
    int themeId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Track index a caller asked to play, read from the launch intent or, after recreation, from
     * the saved state. refreshList or onServiceConnected serves it once both the playlist and the
     * service exist, then sets it back to -1 so it is played at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Content view of track info dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is showing; its OK button and its cancel listener clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track info texts shown by dialog 2. Each is written in onSaveInstanceState and read back in
     * onCreate, so a rotation shows the same details.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view; captured on save and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being looked up; set from the context menu choice and cleared when
     * the lookup ends or is cancelled. It is saved as a parcelable, so onCreate can tell that a
     * lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Lookup running for pendingItem; cancelled when progress dialog 3 is cancelled and when the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose page failed to load; differsFromLastUrl compares against it so
     * that stream is not fetched again. It is written from the downloader's error callback, and
     * volatile makes each write visible to any thread that reads it.
     */
    volatile String lastBadPageUrl;

    /**
     * Each code serves twice: as the pending operation and as the permission request code, so
     * onRequestPermissionsResult can map it back to a RingtoneManager sound type.
     */
    private static final int SET_RINGTONE_ID = 1;
    private static final int SET_NOTIFICATION_SOUND_ID = 2;
    private static final int SET_ALARM_SOUND_ID = 3;
    /**
     * Operation and row waiting on a permission prompt or on the write-settings screen; -1 in both
     * means nothing is pending. Every dialog outcome and result callback resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Assigned in onCreate; receivers and connection callbacks call getAdapter() on it directly,
     * so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. A loaded or expanded list from the manager replaces it, and
     * onServiceConnected swaps in the service's own instance when the service holds the same
     * playlist, so both then share one object and one current index.
     */
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to expand them. It decides in
     * onCreate whether the list comes from the manager or straight from resources, and it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; most playback actions
     * check it and do nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only when the connection arrives; serviceBindRequested marks a bind
     * already asked for, so onStart does not bind again while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks the cache service binding on its own; onServiceDisconnected and onStop clear it.
     */
    private boolean cacheServiceBound;

    /**
     * Used as the millisecond delay between progress polls, so 1000 gives one seek bar update per
     * second.
     */
    private static final int TICKS_PER_SECOND = 1000;

    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * In-process broadcast manager obtained in onCreate; all three receivers register and
     * unregister through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaylistLoader playlistLoader;
    /**
     * Background pass that reconciles cache states; started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * Player type read from preferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receives the playback service's broadcasts while the activity is started and turns them into
     * changes to the buttons, seek bar, times, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen stays idle while a
            // different playlist plays.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact PlaybackState name; a missing or unknown state string
                // throws here.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);

                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows at once, and
                    // progress restarts at zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is cleared only when it holds something other than the
                        // no-track text, so that placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position again and restarts the
                        // progress poll, which ends by itself when playback halts.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // While paused, play shows and the elapsed time starts blinking; a later
                    // Preparing, Stopped or Playing state stops the blink through stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can reflect which track is
                // active and in what state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the same units as the seek bar maximum, which comes from
                // the service duration, and TimeFormatter turns it into the elapsed-time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no-track placeholder. A non-empty text
                // that arrives while the service is stopped blanks the title instead, unless the
                // placeholder already shows; for example "Track 2" sent after a stop leaves the
                // title as "".
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitleText(nowPlaying);
            }
            else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the title slot until a later state or text change
                // replaces it.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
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
     * Reacts to the playlist manager's results: adopts a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and hides the refresh spinner when expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Worked out before the playlist field is replaced, so it compares the service's list
            // with the previous one. It is true when the service has no list or is already on this
            // playlist, and only then is the service handed the new list.
            final boolean playerSynced = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

            if ("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Modes come from preferences rather than from the loaded file, so a loaded list
                // keeps the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio119422_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setAudioPlaylist runs before the list is shown, so the new list takes over
                    // the service's current index and state when the service plays the same
                    // playlist.
                    setAudioPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Resave new/expanded playlist.
                    savePlaylist();

                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Re-reads duration, position and title, since the new list may change whether
                    // this screen counts as the one playing.
                    refreshPlaybackUi();

                    // Start blinker if we're paused.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the tracks are expanded from resources instead;
                // the result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load but without resaving, because expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden even
                // when no list came back.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio119422_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ElraRia.Audio119422.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; only ERROR_EXPANDING changes the screen, by
                // stopping the spinner.
                String extraStatus = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");

                if (extraStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);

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

    // Blinks the elapsed time while playback is paused.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // Each run flips the visibility; timeBlinkVisible starts false, so the first tick
                // hides the time, the second shows it, and so on until stopTimeBlink forces it
                // visible.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run there; the track info code posts its dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position every TICKS_PER_SECOND milliseconds and reposts itself only while
     * the service is playing, so pausing or stopping ends the loop without removing it explicitly.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // -1 means the service has no position yet; the bar is given -1 and the time
                    // shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TICKS_PER_SECOND);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class handles the delayed load, a content ad is placed into the
        // contentAdLayout container.
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor)
    {
        // A swatch value of -1 means no colour was found: the controls keep their layout
        // background, and applyThemeColors(-1) falls back to the toolbar theme's text colour.
        if (darkColor != -1) {
            toolbarColor = darkColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightColor);
    }

    /**
     * Tints in force until applyThemeColors sets them; primaryTint marks active controls and
     * secondaryTint the inactive shuffle and repeat indicators.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * With -1 the primary tint comes from the toolbar theme's primary text colour, or keeps its
     * current value when the theme attribute is absent. The secondary tint starts equal to the
     * primary and is then derived from the theme's secondary text colour. Play, pause, prev, next,
     * title and both times take the primary tint; shuffle and repeat take the secondary, which
     * updateShuffleIcon and updateRepeatIcon swap for the primary when a mode is on.
     */
    private void applyThemeColors(int tintColor)
    {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryTint = tintColor;
        }

        secondaryTint = primaryTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }

        // Play/pause
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }

        // Elapsed time
        TextView elapsedTime = (TextView)findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(primaryTint);
        }

        // Prev/Next
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/Repeat
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // The view is looked up lazily and cached; when the layout lacks it, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Last text given to the title, kept even when the view is missing. Several checks compare it
     * with the no-track placeholder, and it is saved and restored across recreation.
     */
    private String statusText;

    private void setTrackTitleText(String statusText)
    {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lower-cases the sub-category and adds a suffix, giving "audio_event".
        String analyticsSubCategory = "Audio";
        return analyticsSubCategory.toLowerCase() + "_event";
    }

    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Counts the device as a phone when no TelephonyManager is returned or its phone type is
        // anything but PHONE_TYPE_NONE. A false result hides the ringtone menu entry and makes
        // setAsSound refuse ringtones.
        result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        // Only full read-write mounting counts; MEDIA_MOUNTED_READ_ONLY and every other state
        // return false, which makes setAsSound refuse.
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private String getSoundTypeName(int soundType)
    {
        int stringId = 0;

        // Maps the three RingtoneManager types to label strings; any other type throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Switches for the row context menu entries and the toolbar share option; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareEnabled = true;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Uses the row position as each item id and the action as the group id, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid position leaves the menu empty; a null item gets a generic header and
        // no track info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setSoundWithPermission(int requestCode, int position)
    {
        boolean havePermission = true;
        // The pending operation is recorded first so the permission callbacks can finish it later.
        // With WRITE_EXTERNAL_STORAGE already granted the sound is set at once and the pending
        // fields are cleared; otherwise a rationale dialog or a direct permission request runs,
        // and onRequestPermissionsResult completes the work.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            havePermission = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Yes asks for the permission with the stored code; No, or any other
                        // button, drops the pending operation.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio119422.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio119422.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio119422.this.pendingRequestCode = -1;
                                Audio119422.this.pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio119422.this.pendingRequestCode = -1;
                        Audio119422.this.pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        if (havePermission) {
            // An unknown request code does nothing here, but the pending fields are still cleared.
            switch (requestCode) {
                case SET_RINGTONE_ID:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_ID:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_ID:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSystemSettings()
    {
        boolean result = true;

        // Below VERSION_CODES.M writing system settings needs no runtime grant, so the check
        // passes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void showWriteSettingsRationale(int requestCode, int position)
    {
        // Stores the operation, then asks whether to open the system write-settings screen. Its
        // result comes back to onActivityResult with SETTINGS_CODE, which retries the operation
        // when the grant was given.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names the package whose write-settings page opens.
                        writeSettingsIntent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(writeSettingsIntent, Audio119422.SETTINGS_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio119422.this.pendingRequestCode = -1;
                        Audio119422.this.pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio119422.this.pendingRequestCode = -1;
                Audio119422.this.pendingPosition = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Yes and No share one click listener, which tells them apart by the button value; back or
        // a tap outside calls the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void setAsSound(int position, int soundType)
    {
        // Refuses with a toast, checked in this order: storage not mounted, no playlist, no item
        // at the position, a live stream, or a ringtone on a device without telephony. Otherwise
        // SetRingtoneService copies and applies the file in the background, given the item, the
        // playlist folder and the sound type.
        if (Audio119422.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    String message;

                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start async service to copy in background.
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(msgIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String formatTrackLabel(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the parts present, appends the URI for remote
        // items and wraps the result in the listening_to string. For title "Song", artist "A", no
        // album and year "1999" the middle text is "Song (A, 1999)". Without a title the URI alone
        // is used; a null item leaves the middle text empty.
        String result = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                result = item.title;

                if (haveArtist || haveAlbum || haveYear) {
                    String suffix = " (";

                    if (haveArtist) {
                        suffix += artist;
                        if (haveAlbum) {
                            suffix += ", " + album;
                            if (haveYear) {
                                suffix += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            suffix += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        suffix += album;
                        if (haveYear) {
                            suffix += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        suffix += year;
                    }

                    suffix += ")";

                    result += suffix;
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private void showStatusToast(String status)
    {
        // One Toast is reused and its text replaced, so quick taps update a single message instead
        // of queueing several; null or empty text shows nothing.
        if ((status != null) && (status.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // Shuffle on only re-tints with the primary tint; any other mode reloads the shuffle
            // drawable and uses the secondary tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // All-tracks and off share the plain repeat drawable and differ only in tint;
            // one-track swaps in the repeat-one drawable with the primary tint.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            // Reads the mode by name, defaulting to SEQUENTIAL; a stored name that is not a
            // ShuffleMode makes valueOf throw. The result is null only when no preferences object
            // comes back.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        // The stored preference wins; the playlist, then the service, then SEQUENTIAL are
        // consulted only when loadSavedShuffleMode returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String statusUpdate)
    {
        // The mode goes to this screen's list, which is reordered when shuffle turns on, then to
        // the service's list, which is shuffled again only when it does not match this screen's
        // list. The icon, the stored preference and an optional toast follow.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !audioPlaylist.matches(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a resolveShuffleMode call right afterwards sees
                // the new value.
                prefsEditor.commit();
            }
        }

        if ((statusUpdate != null) && (statusUpdate.length() > 0)) {
            showStatusToast(statusUpdate);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playback is reported and the service plays this playlist;
        // otherwise play shows, so once both views exist exactly one of them is visible.
        boolean reallyPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (reallyPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (reallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position)
    {
        // Moves the list's current index; then, if the adapter has the row and the service is
        // bound, hands the list to the service and starts its play action for that index. Only the
        // index moves while audioService is null.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if ((playlistItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Dropping the cached title view makes refreshPlaybackUi look it up again and replace
            // its text.
            trackTitleView = null;

            // Bind playback service.
            if (!serviceBound) {
                // When not yet bound, a bind is requested and the method returns;
                // onServiceConnected refreshes the screen once the connection arrives.
                serviceBindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffle and repeat modes live in this named file, while list
     * position and player state use getPreferences.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private static final String PLAYLIST_PREFS = "com.ElraRia.AudioActivity";

    /**
     * File the playlist manager loads this playlist from and saves it to.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio119422_playlist.json";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_CODE = 50;

    private void expandPlaylist()
    {
        // Places an empty playlist carrying the id, modes and owner into the manager's shared
        // current slot, then starts the manager's EXPAND action with the resource array ids for
        // files, titles, descriptions and types. The slot must be filled before the service
        // starts. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner
        // runs until then.
        Intent managerIntent = new Intent("com.ElraRia.Audio119422.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119422_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id as the list built straight from resources in onCreate.
        expander.id = "Audio119422/playlist_80";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio119422_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119422_track_files);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119422_track_titles);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119422_track_descriptions);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119422_track_types);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Asks the manager to save once expansion finishes, which is why the EXPANDED handler does
        // not save again.
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshAction();
    }

    private void setAudioPlaylist(Playlist playlist)
    {
        // Hands a new list to the service while keeping playback where it is. When the service's
        // list does not match this screen's current list and is not the same playlist as the new
        // one, nothing changes. When it is the same playlist in a different list object, the
        // playing track's index is found in the new list. A service with no list simply receives
        // the new one.
        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Prefer the service's own index, but only while the new list holds the item
                    // actually playing at that index. Otherwise look the playing item up in the
                    // new list, first as an item and then by URI. The result is -1 when nothing
                    // plays.
                    int resumeIndex = currentPlaylist.getCurrentIndex();

                    // Example: the service reports index 3 but the new list holds the playing item
                    // at 5; areSame fails for index 3, indexOf returns 5, and 5 becomes the
                    // current index. If both lookups fail, -1 leaves the index untouched.
                    if ((resumeIndex == -1) || !playlist.isValidIndex(resumeIndex) ||
                        !AudioItem.areSame(playlist.getItem(resumeIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            resumeIndex = playlist.indexOf(currentTrack);

                            if (resumeIndex == -1) {
                                resumeIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            resumeIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(resumeIndex)) {
                        playlist.setCurrentIndex(resumeIndex);
                    }
                }

                // Copies the service state so saveListPosition stores it with the list.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void refreshList()
    {
        // Creates the adapter on the first call and only swaps its playlist afterwards, then
        // restores the saved scroll position. A requested track, or track 0 when autoPlayPending
        // is set, plays only when the service is stopped or paused on another playlist, so a
        // paused session of this list is not overridden. Without a service or playlist the request
        // waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio119422);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playerSynced = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerSynced)) {
                    playTrack(autoPlayTrack);
                }

                // The request is dropped even when it was not played, so coming back later never
                // replays it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playerSynced = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerSynced)) {
                    playTrack(0);
                }
            }
            else {
                // Neither request is outstanding, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String result = "Audio";
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String analyticsActivityTitle = getString(R.string.Audio119422_activity_title);
        return analyticsActivityTitle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            // Same as the shuffle reader, defaulting to OFF; an unknown stored name makes valueOf
            // throw.
            String value = prefs.getString(Audio119422.REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        // The stored preference wins; the playlist, then the service, then OFF apply only when
        // loadSavedRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void restoreListPosition()
    {
        int listIndex = 0;
        // Reads the row index stored by saveListPosition from the activity's private preferences,
        // defaulting to 0, and scrolls there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String statusUpdate)
    {
        // Pushes the mode to the service and the playlist, updates the icon, stores it so
        // resolveRepeatMode reads it back, and shows an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((statusUpdate != null) && (statusUpdate.length() > 0)) {
            showStatusToast(statusUpdate);
        }
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    private void saveListPosition()
    {
        // Stores the first fully visible row, or 0 when none is fully visible and
        // findFirstCompletelyVisibleItemPosition gives -1, together with the playlist's playback
        // state and current index. Called from onPause and before a manual refresh.
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, firstItemIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_TRACK_INDEX = "currentTrack";

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and the service holds the same
        // playlist.
        boolean result = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    // Activity lifecycle

    @Override
    protected boolean isDetailActivity()
    {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" style.
        boolean result = Audio119422.parentChecker.isReachable(this, "material");
        return result;
    }

    /**
     * Keys for the saved instance state; onSaveInstanceState writes them and onCreate reads them.
     */
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String LAST_BAD7HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_KEY_START_FROM_NOTIFICATION = "fromNotification";

    private void showRefreshAction()
    {
        // Shows a progress bar in the refresh item; when the menu is not built yet, the flag stays
        // set and onCreateOptionsMenu shows it later.
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
    }

    private void hideRefreshAction()
    {
        // Clears the spinner and the pending flag, so a later menu rebuild does not bring it back.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private boolean differsFromLastUrl(String url)
    {
        // False for a null URI and for the URI that last failed, so that stream is not queried
        // again.
        boolean result = ((url != null) && !url.equals(lastBadPageUrl));
        return result;
    }

    private boolean cachedFileExists(String path)
    {
        // Needs the cache service to turn the stored file name into a path; without it, or with an
        // empty name, the file counts as missing.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
               new File(cacheService.getItemPath(path)).exists();
    }

    private void refreshPlaybackUi()
    {
        // Re-fetches the seek bar and aligns the whole player bar with the service. When this
        // playlist plays, it sets the maximum to the duration, fills both times, refreshes a
        // placeholder title, restarts the progress poll and installs the seek listener. Otherwise
        // it disables the bar, zeroes the times, shows the no-track title, stops the blink and
        // redraws the rows.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view has not been looked up yet or shows
                    // the placeholder, so an error message or current title stays.
                    if ((trackTitleView == null) ||
                        ((statusText == null) || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeString = "0:00";

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeString);

                    int totalPosition = audioService.getDuration();
                    timeString = "0:00";

                    if (totalPosition != -1) {
                        timeString = TimeFormatter.format(totalPosition);
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TICKS_PER_SECOND);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags reach the service, and only while this playlist plays; the
                // elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null)) {
                            // Tells the media player to seek to a new position...
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                String defaultTime = "0:00";
                setCurrentTimeText(defaultTime);
                setTotalTimeText(defaultTime);

                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its shared slot, so setCurrentPlaylist must run
        // before the service starts; PLAYLIST_SAVED comes back when done.
        Intent managerIntent = new Intent("com.ElraRia.Audio119422.PlaylistManager.action.SAVE", null, this, Audio119422_PlaylistManager.class);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio119422_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void loadPlaylist(long age)
    {
        // age is the maximum file age in milliseconds the manager will accept; PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED comes back.
        Intent managerIntent = new Intent("com.ElraRia.Audio119422.PlaylistManager.action.LOAD", null, this, Audio119422_PlaylistManager.class);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        managerIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(managerIntent);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string array resource.
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores saved fields, reads an auto-play request, then
        // picks the playlist source. When the manager is busy loading or expanding, no new request
        // is made and the screen waits for its broadcast. Otherwise an expandable playlist is
        // requested from the manager and a plain one is built at once from resources.
        super.onCreate(savedInstanceState);

        // Get broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119422_activity_title);

        // View.NO_ID keeps the id set in the inflated layout.
        final ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View musicControls = controlsView.inflate();

            // When inflation yields nothing the stub is hidden, so no empty slot stays in the
            // layout.
            if (musicControls == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            // One listener serves every player button; onClick tells them apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip measuring itself again when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean pendingTrackInfo = false;

        // Restores the track info state, title text and menu flags; a restored pendingItem means a
        // lookup was running when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadPageUrl = savedInstanceState.getString(LAST_BAD7HTML);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            pendingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Do we have automatic playback parameters?
        Intent caller = getIntent();

        if (caller != null) {
            // -1 means the caller asked for no track.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt(EXTRA_KEY_AUTO_PLAY_TRACK, -1)
                    : caller.getIntExtra(EXTRA_KEY_AUTO_PLAY_TRACK, -1);
            caller.getBooleanExtra(EXTRA_KEY_START_FROM_NOTIFICATION, false);
        }

        // Only an explicit track request carries over; the play-first-track flag starts cleared on
        // each creation.
        autoPlayPending = false;

        // If the playlist manager service is busy loading and/or expanding ...
        boolean managerLoadingOrExpanding = Audio119422_PlaylistManager.isLoadingOrExpanding(this);

        // With the manager idle, this screen starts its own playlist work.
        if (!managerLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119422_track_types, R.array.Audio119422_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; the accepted age drops to 0 when a track info dialog
                // was showing or pending.
                long maxCacheAge = 86400000L;
                long playlistAge = showingTrackInfo || pendingTrackInfo ? 0 : maxCacheAge;

                loadPlaylist(playlistAge);
            }
            else {
                // Builds the list straight from the four resource arrays and shows it at once,
                // with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119422/playlist_80";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio119422_track_files,
                        R.array.Audio119422_track_titles,
                        R.array.Audio119422_track_descriptions,
                        R.array.Audio119422_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = resolveShuffleMode();
                tracksExpander.repeatMode = resolveRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start they are worked out
            // again. The spinner shows while the manager is mid-expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119422_track_types, R.array.Audio119422_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio119422_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow volume controls to modify 'media volume'.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Initial tints from the theme until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    private AudioServiceReceiver setupAudioServiceReceiver()
    {
        // Registers for the five playback service actions through the local broadcast manager, so
        // only broadcasts sent inside this app's process arrive.
        AudioServiceReceiver result = null;

        IntentFilter audioBroadcastFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
        audioBroadcastFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioBroadcastFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
        audioBroadcastFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
        audioBroadcastFilter.addAction("com.ElraRia.broadcast.ERROR");
        audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

        result = new AudioServiceReceiver();

        // Register receiver.
        if (result != null) {
            broadcastManager.registerReceiver(result, audioBroadcastFilter);
        }

        return result;
    }

    private SetRingtoneReceiver setupSetRingtoneReceiver()
    {
        // Registers for the ringtone service's success and error actions.
        SetRingtoneReceiver result = null;

        IntentFilter ringtoneBroadcastFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
        ringtoneBroadcastFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
        ringtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

        result = new SetRingtoneReceiver();

        // Register receiver.
        if (result != null) {
            broadcastManager.registerReceiver(result, ringtoneBroadcastFilter);
        }

        return result;
    }

    private PlaylistManagerReceiver setupPlaylistManagerReceiver()
    {
        // Registers for the playlist manager's loaded, not loaded, saved, expanded and error
        // actions.
        PlaylistManagerReceiver result = null;

        IntentFilter playlistBroadcastFilter = new IntentFilter("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistBroadcastFilter.addAction("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistBroadcastFilter.addAction("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistBroadcastFilter.addAction("com.ElraRia.Audio119422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistBroadcastFilter.addAction("com.ElraRia.Audio119422.PlaylistManager.broadcast.ERROR");
        playlistBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

        result = new PlaylistManagerReceiver();

        // Register receiver.
        if (result != null) {
            broadcastManager.registerReceiver(result, playlistBroadcastFilter);
        }

        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart binds both services unless already bound or pending, registers the three
        // receivers that onStop removes, and refreshes the player bar, which shows the idle state
        // until the playback service connects.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service (bind if first ref).
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            // Each playback intent this screen builds carries player type 0.
            serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache connection's callback starts the cache state pass once this bind
            // completes.
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            audioServiceReceiver = setupAudioServiceReceiver();
        }

        if (setRingtoneReceiver == null) {
            setRingtoneReceiver = setupSetRingtoneReceiver();
        }

        if (playlistManagerReceiver == null) {
            playlistManagerReceiver = setupPlaylistManagerReceiver();
        }

        refreshPlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When an expandable playlist's screen comes back, the manager's last status decides:
        // EXPANDED starts a fresh expansion, SAVED a load accepting a file up to a day old, and
        // any other status does nothing. The ad loader is reset first.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio119422_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Writes autoPlayTrack as it stands, which is -1 once the request was served, so a
        // rotation does not play the track again.
        savedInstanceState.putInt(EXTRA_KEY_AUTO_PLAY_TRACK, autoPlayTrack);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD7HTML, lastBadPageUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopTimeBlink();

        // Save playlist cache, if there is one.
        if (playlistExpandable && !Audio119422_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before the cache service is unbound, since doInBackground
        // reads that service and the playlist on a background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are removed so no broadcasts reach a stopped screen; onStart registers fresh
        // ones.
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

        // View references are dropped; the setters and refreshPlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled; the service reference is released after onStop has
        // already unbound it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Release service object refs.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        // Checks the submenu item matching the resolved shuffle and repeat modes; any repeat mode
        // other than the two named cases checks the off item.
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int shuffleOptionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleOptionId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatOptionId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the menu inflater
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, pins share as a toolbar icon when enabled, and keeps the
        // refresh item only when needed, showing the spinner there if one was asked for before the
        // menu existed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void stopTimeBlink()
    {
        // Stops the blinker and forces the time visible, so a blink halted mid-cycle does not
        // leave it hidden; nothing happens before the time view has been looked up.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so pressing play after
                    // another playlist played switches playback here, at the current index or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the highlighted index moves, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each with a toast.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from off to one track to all tracks and back to off, with a toast
                // each time.
                switch (resolveRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu; a position of -1, or an unknown group, goes to the base class.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Track info makes the item pending and opens progress dialog 3;
                    // onPrepareDialog then starts the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Each sound type first needs the system write-settings grant, then the
                    // storage permission; either step may leave the work pending and resume from
                    // its result callback.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(SET_RINGTONE_ID, position);
                        }
                        else {
                            showWriteSettingsRationale(SET_RINGTONE_ID, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(SET_NOTIFICATION_SOUND_ID, position);
                        }
                        else {
                            showWriteSettingsRationale(SET_NOTIFICATION_SOUND_ID, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(SET_ALARM_SOUND_ID, position);
                        }
                        else {
                            showWriteSettingsRationale(SET_ALARM_SOUND_ID, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Sharing sends the formatted track label as plain text.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(position);

                            if (selItem != null) {
                                String selTitle = formatTrackLabel(selItem);

                                if (selTitle.length() == 0) {
                                    selTitle = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, selTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the row, as a row tap does.
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Download then play: the PLAY intent carries the track index,
                            // playlist id, manager action prefix, title and a pending load intent
                            // that lets the service reload the saved playlist. Each PendingIntent
                            // takes a request code from IdGenerator, so intents differing only in
                            // extras do not collapse into an existing one. The cache service fires
                            // it after downloading; without a bound cache service the same request
                            // goes out as a DOWNLOAD intent.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int flags = 0;
                                int afterRequestCode = IdGenerator.next();
                                Playlist rowPlaylist = playlist;
                                String afterTitle = audioItem.title;
                                Intent afterIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                                afterIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                                afterIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                                if (rowPlaylist != null) {
                                    afterIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", rowPlaylist.id);
                                }

                                afterIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119422_PlaylistManager.getActionPrefix());

                                if ((afterTitle != null) && !afterTitle.isEmpty()) {
                                    afterIntent.putExtra("com.ElraRia.extra.TITLE", afterTitle);
                                }

                                Intent loadIntent = Audio119422_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags);
                                afterIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, afterRequestCode, afterIntent, flags);

                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent(
                                                "com.ElraRia.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);

                                        this.startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Download only, through the bound service or the DOWNLOAD action when
                            // unbound; live streams and items that are not downloadable are
                            // skipped.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.ElraRia.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);

                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs the bound cache service; nothing happens without it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service plays.
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null) {
                        boolean needUpdate = false;

                        // Rewind: for the current track the service seeks to 0 and the stored
                        // cache position is reset; for any other row only the stored position is
                        // reset, which needs the cache service. Rows are redrawn when something
                        // changed.
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemPosition(playlist.getUri(position), 0);
                                }

                                needUpdate = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setItemPosition(playlist.getUri(position), 0);
                                    needUpdate = true;
                                }
                            }

                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Delete goes through the bound cache service, or the DELETE action
                            // when unbound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder)service;

            // Takes the service from the binder, refreshes the player bar and restarts the blink
            // for a paused track. If the service already holds this playlist, the screen adopts
            // the service's instance so both share one index; if the service holds nothing, it
            // gets this list. A pending auto-play request is then served and the mode icons
            // redrawn.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service holding a different, non-empty playlist is left alone.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder)service;

            // Points the cache service at the common cache file, merges this screen's own cache
            // file into it, and starts the pass that reconciles each track's cache state with the
            // disk. The task holds this activity to read its playlist and services.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119422_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio119422.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 shows track details in a view kept in trackInfoView; dialog 3 is an
        // indeterminate progress dialog while a lookup runs; other ids go to the base class.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, fills the title, or a no-title text, and shows each of artist, album,
        // year, stream status and description only when its text is non-empty. For dialog 3,
        // starts the lookup for pendingItem.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView messageText;

                messageText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (messageText != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        messageText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        messageText.setText(trackInfoTitle);
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);

                messageText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together, so no bare heading
                // remains; album, year, stream status and description follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (messageText != null) {
                        messageText.setText(trackInfoArtist);
                        messageText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (messageText != null) {
                        messageText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);

                messageText = (TextView)trackInfoView.findViewById(R.id.album_text);
                // Album section, handled like the artist section.
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (messageText != null) {
                        messageText.setText(trackInfoAlbum);
                        messageText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (messageText != null) {
                        messageText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);

                messageText = (TextView)trackInfoView.findViewById(R.id.year_text);
                // Year section, handled the same way.
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (messageText != null) {
                        messageText.setText(trackInfoYear);
                        messageText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (messageText != null) {
                        messageText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

                messageText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream status text, which fillTrackInfo fills only for a live stream with a
                // download result.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (messageText != null) {
                        messageText.setText(trackInfoShoutcast);
                        messageText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (messageText != null) {
                        messageText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

                messageText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (messageText != null) {
                        messageText.setText(trackInfoDescription);
                        messageText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable, after the description
                        // text has been laid out, so the offset saved before a rotation can be
                        // reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                 @Override
                                 public void run()
                                 {
                                     scrollView.scrollTo(0, trackInfoScrollY);
                                 }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (messageText != null) {
                        messageText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
             // Picks the lookup by item kind: live streams fetch a status page, assets read tags
             // from the packaged file, and other items read tags remotely. Each path ends in
             // showTrackInfo or the onTrackInfo callback, which remove dialog 3 and show dialog 2.
             final AudioItem item = pendingItem;

             if (item != null) {
                 if (item.type.isLiveStream()) {
                     // Live streams are queried only when their URI differs from lastBadPageUrl;
                     // otherwise the dialog shows without stream data.
                     if (differsFromLastUrl(item.uri)) {
                         pendingItem = item;

                         Downloader.DownloadListener streamCallback = new Downloader.DownloadListener() {
                             @Override
                             public void onDownloaded(DownloadResult result)
                             {
                                 showTrackInfo(item, result);
                             }

                             @Override
                             public void onError(String url, int code)
                             {
                                 // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                 // that stream is not asked again.
                                 if ((code == Downloader.ERROR_URL) || (code == Downloader.ERROR_CONNECTION)) {
                                     lastBadPageUrl = url;
                                 }
                             }
                         };

                         Downloader downloader = new Downloader(streamCallback);
                         infoTask = downloader;
                         downloader.execute(new String[]{item.uri});
                     }
                     else {
                         // For a skipped URI the dialog opens with the title and description only.
                         showTrackInfo(item, DownloadResult.empty());
                     }
                 }
                 else {
                     pendingItem = item;

                     TrackInfoListener infoCallback = new TrackInfoListener() {
                         @Override
                         public void onTrackInfo(TrackInfo trackInfo)
                         {
                             // Dialog 3 goes before dialog 2 shows. Without tags (null) the
                             // artist, album and year are cleared.
                             infoTask = null;
                             pendingItem = null;
                             removeDialog(3);
                             trackInfoTitle = item.title;
                             trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                             trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                             trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                             trackInfoShoutcast = "";
                             trackInfoDescription = item.description;
                             trackInfoScrollY = 0;
                             showingTrackInfo = true;
                             showDialog(2);
                         }
                     };

                     if (item.isAsset()) {
                         AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                         infoTask = assetTask;

                         try {
                             String trackUri = item.uri;
                             String pathPrefix = (playlist != null) ? playlist.folder : null;

                             // The playlist folder is prefixed when set; folder "music" and URI
                             // "a.mp3" open "music/a.mp3".
                             if ((pathPrefix != null) && !"".equals(pathPrefix)) {
                                 trackUri = pathPrefix + "/" + trackUri;
                             }

                             AssetFileDescriptor afd = getAssets().openFd(trackUri);
                             assetTask.execute(new AssetFileDescriptor[]{afd});
                         }
                         catch (IOException e) {
                             // On failure the lookup is dropped, and the title and description
                             // are shown through the handler once onPrepareDialog has returned.
                             e.printStackTrace();
                             infoTask = null;
                             pendingItem = null;

                             if (handler != null) {
                                 handler.post(new Runnable() {
                                     @Override
                                     public void run()
                                     {
                                         showTrackInfo(item, DownloadResult.empty());
                                     }
                                 });
                             }
                         }
                     }
                     else {
                         // Other items hand their URI to RemoteInfoTask, which reports through the
                         // same callback.
                         RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                         infoTask = remoteTask;
                         remoteTask.execute(new String[]{item.uri});
                     }
                 }
             }
             else {
                 // With no pending item (for example after a restore without one) the progress
                 // dialog is dismissed through the handler with a toast.
                 if (handler != null) {
                     handler.post(new Runnable() {
                         @Override
                         public void run()
                         {
                             removeDialog(3);
                             Toast.makeText(Audio119422.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                         }
                     });
                 }
             }
        }
    }

    private void fillTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;

        // With a stream result, the title gets the current song after a blank line, and the status
        // text lists online state, current and unique listeners, peak, maximum and bitrate, one
        // per line; title "Radio" and song "Tune" give "Radio", an empty line, then "Tune". With
        // no result, or the one DownloadResult.empty() returns, only the title is kept and the
        // status is blank. Artist, album and year are cleared either way.
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineSep = System.getProperty("line.separator");

            trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += lineSep;
            shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcastText += lineSep;
            shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcastText += lineSep;
            shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcastText += lineSep;
            shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Clears the lookup state at once, then does the dialog work in a runnable posted to the
        // main thread, so download callbacks can call it. Dialog 3 is removed before dialog 2 is
        // filled and shown.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Set up UI on main thread.
            handler.post(new Runnable() {
                 @Override
                 public void run()
                 {
                     removeDialog(3);

                     fillTrackInfo(item, result);
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     differsFromLastUrl(item.uri);
                 }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only ever reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position, then expands again; the spinner shows until
                // the manager answers.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat options take effect only when a playlist exists.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String shareTitle = "";

                // Share text comes from the service's now-playing text plus the URI of a remote
                // item when a track is loaded, otherwise from the playlist's current item, and
                // when both give nothing, from the theme name in the listening_to string.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareTitle = formatTrackLabel(playlist.getCurrentItem());
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);

                startActivity(intent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with the grant, a pending operation is retried
        // through setSoundWithPermission, which may still ask for storage permission; without it
        // the pending operation is dropped. The base class sees every result.
        if (requestCode == SETTINGS_CODE) {
            if (canWriteSystemSettings()) {
                // Retry operation
                if (pendingRequestCode != -1) {
                    if (pendingPosition != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Runs the pending sound operation for pendingPosition when the first result is a grant;
        // an empty result array, as after an interrupted request, counts as a denial. The pending
        // fields are cleared afterwards for any request code.
        switch (requestCode) {
            case SET_RINGTONE_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Set to the activity before execute; doInBackground reads its playlist and both services
         * from a background thread.
         */
        Audio119422 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // For each track the cache service reports as downloaded, a cached flag is cleared
            // when its file is gone, and a DOWNLOADED entry without the flag gains it or is reset
            // to NONE. With the playback service bound, queued downloads restart when the network
            // allows, stale playing or streaming states on other tracks become STOPPED, and the
            // current track takes its state from the service. The loops check isCancelled on each
            // step, and the return value says whether anything changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // The network check runs once for the whole pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Only an item of this same playlist, matched to the service's current item,
                    // gets a live playback state.
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached flag survives only while the file exists. A DOWNLOADED entry without the flag gets it when
                                // its file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries restart only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                         (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;

                                // The service decides between streaming, playing and paused; a
                                // current track that is neither playing nor paused keeps its
                                // status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the cached-flag check runs; no playback
                    // states change.
                    int trackCount = currentPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list redraws only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
