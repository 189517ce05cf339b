/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar with play, pause,
 * previous, next, a seek bar, times, a title and shuffle and repeat indicators, all mirroring
 * AudioService. The activity binds AudioService and AudioCacheService and registers three local
 * broadcast receivers in onStart, and undoes all of that in onStop. The playlist is built straight
 * from resource arrays, or, when it is expandable, is loaded, expanded and saved by
 * Audio119437_PlaylistManager, which answers through PLAYLIST_* broadcasts. Shuffle and repeat
 * choices persist in shared preferences and take priority over the playlist's own modes.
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
 * Acts as the click listener for the control bar buttons and as both the row click listener and
 * the row context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this
 * instance to the adapter three times.
 */
public class Audio119437 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate then takes the theme id from ThemeResolver.
     */
    int themeId = -1;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and an active
     * shuffle or repeat indicator. applyThemeColors replaces this starting value with the accent
     * color or with the toolbar theme's primary text color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for an inactive shuffle or repeat indicator. applyThemeColors first sets it to
     * primaryColor, then to the toolbar theme's secondary text color when that theme attribute
     * resolves.
     */
    private int secondaryColor = -536870913;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True only from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only
     * while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so an onStart that runs again
     * before the connection arrives does not bind a second time.
     */
    private boolean serviceBindRequested = false;
    /**
     * These five flags gate the context-menu entries and the options-menu share item; each starts
     * true and no code in this class changes it.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, restored in onCreate,
     * and compared with the no_track string to tell whether a real title is already shown.
     */
    private String statusText;
    /**
     * Swatch color last given to onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoader playlistLoader;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and then reused, with its text replaced on each call.
     */
    private Toast toast = null;
    /**
     * Built during construction, so it posts to the looper of the thread that creates the
     * activity; track-info callbacks send their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AUTOPLAY_TRACK extra, or -1 for none. It is consumed
     * and reset to -1 by onServiceConnected or refreshPlaylistView, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set true when the activity hands over a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Binds both services and registers the three receivers through localBroadcastManager, which
     * onCreate must already have set. The receivers are guarded by their own fields and the audio
     * binding by two flags, so a repeated onStart does not register or bind them twice, and onStop
     * clears every guard as it undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //----------------------------------------------------------------------------------------
        //	Bind to now playing service.
        //----------------------------------------------------------------------------------------
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding, because onServiceConnected arrives later and serviceBound is
            // still false until then.
            serviceBindRequested = true;
            final Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioServiceConnection
            // then stores the instance in onServiceConnected.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache connection starts a CacheSyncTask each time it connects, so every bind
            // made here leads to one reconciliation pass over the playlist.
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //----------------------------------------------------------------------------------------
        //	B R O A D C A S T S
        //
        //	Listen for broadcasts that may be sent to us from the various services.
        //----------------------------------------------------------------------------------------

        if (audioServiceReceiver == null) {
            // These are the actions AudioServiceReceiver tests for; an action left out of this
            // filter would never reach it.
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
            // SetRingtoneService reports success or failure with these two actions.
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // These five actions match the branches of PlaylistManagerReceiver, which swaps in
            // loaded or expanded playlists and stops the refresh spinner.
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        //----------------------------------------------------------------------------------------
        //	Update the playback controls.
        //----------------------------------------------------------------------------------------

        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds both services,
     * unregisters the receivers and drops cached views, so local broadcasts stop reaching this
     * activity while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist is written out; a playlist built from resources is rebuilt
        // in onCreate instead.
        if (playlistExpandable) {
            //----------------------------------------------------------------------------------------
            //	Save the playlist unless the playlist manager is already saving it.
            //----------------------------------------------------------------------------------------
            if (!Audio119437_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }

        // cancel(true) lets the loop in doInBackground stop at its next isCancelled() check. A
        // cancelled AsyncTask runs onCancelled instead of onPostExecute, so the list is not
        // redrawn for a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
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

        // Dropping these references makes setTrackTitle look the title view up again, and makes
        // the next updateControls replace the title with the service's now-playing text. It also
        // ends the progressUpdater chain, which reposts only while seekBar is set; updateControls
        // finds the seek bar again by itself.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a menu created after a restart does not start the
        // spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs before onStart when the activity comes back from being stopped. For an expandable
     * playlist it repeats an expansion whose status reads EXPANDED, or reloads a SAVED copy once
     * it is older than a day; any other status read back from the manager leads to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio119437_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                //----------------------------------------------------------------------------------------
                //	Load playlist if it's older than 24 hours (1440 minutes = 86400000 ms)
                //----------------------------------------------------------------------------------------
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained object, as on a configuration
        // change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name, so a new key must be
     * added in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A track-info lookup still in progress is kept as its item. onCreate restores it and
        // treats track info as showing, and onPrepareDialog can start the lookup again from it.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read and saved only while the info dialog is up; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Saved so that a refresh started before recreation shows its spinner again once the new
        // options menu exists.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     * <p/>
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     * <p/>
     * <p>The default implementation populates the menu with standard system
     * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     * <p/>
     * <p>You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     * <p/>
     * <p>When you add items to the menu, you can implement the Activity's
     * {@link #onOptionsItemSelected} method to handle them there.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the action bar with the share icon; otherwise
        // it is removed, so the menu has no share entry at all.
        if (showShareMenuItem) {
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

        // The refresh item exists only when refreshNeeded is set, that is, for an expandable
        // playlist. Its reference is kept for startRefreshAnimation and stopRefreshAnimation, and
        // a spinner requested before the menu existed (startProgressWhenReady) is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, startRefreshAnimation can only record startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Prepare the screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     * <p/>
     * <p>The default implementation updates the system menu items based on the
     * activity's state.  Deriving classes should always call through to the
     * base class implementation.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int shuffleMenuItemId;
        int repeatMenuItemId;

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry. The mode comes from
                // getCurrentShuffleMode, so the saved preference decides what is checked before
                // the playlist's own mode does.
                shuffleMode = getCurrentShuffleMode();

                shuffleMenuItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleModeItem = subMenu.findItem(shuffleMenuItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getCurrentRepeatMode();

                // Starts at the "off" entry. Each RepeatMode then maps to its submenu entry: OFF
                // to off, ONE_TRACK to single and ALL_TRACKS to all.
                repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;

        handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied; handled becomes false and
                // the item goes on to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;

            // The text comes from the service when it holds a track. Example: now-playing text
            // "Song A" from a remote item at uri U gives the listening_to string for "Song A",
            // then a space and U; if the text is empty or equals no_track, only U remains. Without
            // a service track, the playlist's current item goes through describeTrack, and an
            // empty result falls back to listening_to with the theme name.
            case R.id.share: {
                String status;

                status = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        status = describeTrack(currentItem);
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }

                // A plain ACTION_SEND with type text/plain is started directly, so any app that
                // accepts plain text can receive it.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
                // This entry only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The first fully visible row is stored before expanding, because the
                // PLAYLIST_EXPANDED handler calls refreshPlaylistView, which scrolls back to the
                // stored row.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service as an intent carrying its stop action through
                    // startService, the same way the play, pause, previous and next controls reach
                    // it.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can
     * happen either because the activity is finishing (someone called
     * {@link #finish} on it,  or because the system is temporarily destroying
     * this instance of the activity to save space.  You can distinguish
     * between these two scenarios with the {@link #isFinishing} method.
     * <p/>
     * <p><em>Note: do not count on this method being called as a place for
     * saving data! For example, if an activity is editing data in a content
     * provider, those edits should be committed in either {@link #onPause} or
     * {@link #onSaveInstanceState}, not here.</em> This method is usually implemented to
     * free resources like threads that are associated with an activity, so
     * that a destroyed activity does not leave such things around while the
     * rest of its application is still running.  There are situations where
     * the system will simply kill the activity's hosting process without
     * calling this method (or any others) in it, so it should not be used to
     * do things that are intended to remain around after the process goes
     * away.
     * <p/>
     * <p>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</p>
     */
    @Override
    public void onDestroy() {
        // cancel(true) stops any outstanding track-info lookup, and clearing pendingTrackInfoItem
        // leaves onPrepareDialog nothing to restart.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Code that checks audioService for null, such as progressUpdater, the click handlers and
        // the receivers, then does nothing for this instance.
        audioService = null;

        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means there is no swatch color: the control bar keeps its layout background and
        // toolbarColor keeps its old value.
        if (toolbarColor != -1) {
            //----------------------------------------------------------------------------------------
            //	Set the background for the play/pause controls using the toolbar's swatch color.
            //----------------------------------------------------------------------------------------
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.toolbarColor);
            }

        }

        // Runs in either case; an accentColor of -1 makes applyThemeColors fall back to the
        // toolbar theme.
        applyThemeColors(accentColor);
    }

    /**
     * Computes primaryColor and secondaryColor and tints the control bar with them. Example:
     * accentColor -1 with a toolbar_theme attribute present takes primaryColor from that theme's
     * primary text color, while with the attribute absent (0) primaryColor keeps its current
     * value. secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
     * text color whenever the theme resolves, even when an accentColor was given.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            //----------------------------------------------------------------------------------------
            //	No color given: take it from the toolbar theme, if there is one.
            //----------------------------------------------------------------------------------------
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = accentColor;
            }
        } else {
            this.primaryColor = accentColor;
        }

        this.secondaryColor = this.primaryColor; // Use primaryColor as the fallback for secondaryColor

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
            this.secondaryColor = secondaryColor;
        }

        // The shuffle and repeat indicators get secondaryColor below; updateShuffleIcon and
        // updateRepeatIcon later switch an active indicator to primaryColor.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.primaryColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies on the main thread, where LocalBroadcastManager
     * delivers them. LOADED and EXPANDED both adopt the manager's current playlist, NOT_LOADED
     * falls back to expanding from resources, and ERROR stops the spinner after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //------------------------------------------------------------------------------------
                //	A saved playlist has been loaded. Switch our current one to this new one,
                //	keeping the repeat and shuffle modes set by the user. If the audio service
                //	is playing our playlist, hand it the new one, too.
                //------------------------------------------------------------------------------------

                boolean useNewPlaylist = true;

                // Decided before playlist is replaced, because isSamePlaylist compares against the
                // old instance. By operator precedence this reads audioService == null || (service
                // has a playlist && it is not ours), so the new playlist goes to the service only
                // when a service exists and either holds no playlist or holds the one being
                // replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useNewPlaylist = false;
                }

                // Captured before the swap and written onto the new playlist, so a loaded file
                // does not override what the user chose; both getters return the saved preference
                // first.
                final Playlist.RepeatMode savedRepeatMode = getCurrentRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getCurrentShuffleMode();
                final Playlist newPlaylist = Audio119437_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncPlaylist may copy the service's current index and playback state onto
                    // the new playlist before handing it to the service.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // Writes the adopted playlist, with the user's modes applied, back through the
                    // manager's SAVE action.
                    savePlaylistState();

                    // startPosition is reset to 0 after this hand-over, as it is after every other
                    // setPlaylist call in this class.
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopTitleBlink();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //------------------------------------------------------------------------------------
                //	No saved playlist could be loaded. Expand it from the resources.
                //------------------------------------------------------------------------------------
                expandPlaylist();
            } else if ("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without the save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean useNewPlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useNewPlaylist = false;
                }

                final Playlist.RepeatMode savedRepeatMode = getCurrentRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getCurrentShuffleMode();
                final Playlist newPlaylist = Audio119437_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119437.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
                // reaction, which is to stop the refresh spinner.
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reflects AudioService broadcasts in the control bar, but only while the service holds this
     * activity's playlist; broadcasts for any other playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, or valueOf throws.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button together with a zeroed seek bar and a 0:00
                    // time, so the bar starts clean for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player clears the progress and shows play; the title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseVisibility(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls reloads the duration, position and title and restarts the
                        // once-a-second progressUpdater.
                        updateControls();
                        updatePlayPauseVisibility(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        break;
                }
                // The list is redrawn after every state change so that each row is bound again
                // with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value feeds both the seek bar and the time text through
                    // TimeFormatter; a missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(seekTime);
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Example: an empty or missing text shows no_track. A non-empty text that arrives
                // while the service is stopped becomes an empty title whenever a real title is
                // currently shown.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                String status = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Stores the bound AudioService, reconciles its playlist with this activity's playlist, and
     * starts any requested auto-play. Which playlist instance wins here decides what the list
     * adapter and the service share afterwards.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, and serviceRef.get() yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            //----------------------------------------------------------------------------------------
            //	Update the playback controls.
            //----------------------------------------------------------------------------------------
            updateControls();

            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Example: the service has an empty playlist, so it receives ours with auto-play
                // off, and nothing plays until the user or an auto-play request starts a track.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    //------------------------------------------------------------------------------------
                    //	If the service has no playlist, use this one.
                    //------------------------------------------------------------------------------------
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    //------------------------------------------------------------------------------------
                    //	If the service holds a matching playlist, use its instance instead of ours.
                    //------------------------------------------------------------------------------------
                    if (playlist.matches(audioServicePlaylist)) {
                        // When the service already holds a matching playlist, its instance
                        // replaces ours and is given to the adapter, so the list and the service
                        // work on one object and the list shows the service's current index.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                //------------------------------------------------------------------------------------
                //	Start the track requested by the intent, or the first track if auto-play
                //	is pending.
                //------------------------------------------------------------------------------------

                if (autoPlayTrackIndex >= 0) {
                    // An explicit index from the launching intent wins over autoPlayPending, which
                    // plays track 0; each is cleared after use so a later reconnection does not
                    // replay it.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons are refreshed whether or not a playlist exists, since the modes come from
            // the saved preferences first.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Both cache-file calls are made before CacheSyncTask starts, so the pass reads the
            // records as they stand after them.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119437_cache.dat");
            // A new task is created for each connection and onStop cancels it. The activity
            // reference is set before execute because doInBackground reads it at once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119437.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, with titleVisible
     * holding the phase; showCurrentTime stops the blinker and leaves the text visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;
    /**
     * Reposts itself every 1000 ms through seekBar while the service is playing, updating the seek
     * bar and the time text. The chain ends when playback stops or when seekBar or audioService is
     * null, which onStop and onDestroy bring about. A position of -1 means none is known and shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String seekTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(seekTime);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True while the track-info dialog is shown or being restored. It makes onCreate ask for a
     * playlist load with a maximum age of 0, and it is the condition under which
     * onSaveInstanceState saves the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    private Audio119437.CacheSyncTask cacheTask;

    /**
     * Dispatches on the view id. Play, pause and stop reach the service through startService
     * intents; previous and next do the same only while the service holds this playlist, and
     * otherwise just move this playlist's cursor and redraw the list. The two indicators cycle the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, switching it away from any
                // other playlist, then asks for the playlist's current index, or 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With no active service playlist the cursor moves locally and the list is
                // redrawn; nothing starts playing.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            Playlist.ShuffleMode currentMode = getCurrentShuffleMode();
            // Example: SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast; any other mode
            // becomes SEQUENTIAL with the "shuffle is off" toast.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getCurrentRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows its
            // own toast.
            switch (currentMode) {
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

    /**
     * The track list and its layout manager, both set up in onCreate; saveListPosition and
     * restoreListPosition read and scroll through the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Return the name of the activity title (for analytics)
     *
     * @return The name of the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119437_activity_title);
    }

    /**
     * Return the type of the activity (for analytics)
     *
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": "Audio" lowercased to "audio", plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and the list, restores saved state, then gets a playlist in one of three
     * ways: wait for a load already in progress, ask the manager to load an expandable playlist,
     * or build a fixed playlist from resource arrays on the spot. localBroadcastManager is set
     * first because onStart, which follows, registers the receivers with it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // A local that shadows the field: it holds the restored SHOWING_TRACK_INFO and is forced
        // true when a lookup was pending, and it feeds the age choice for the playlist load below.
        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Audio119437_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // the id it has in that layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility toggles them later;
        // the other buttons only need their listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since this line and the later adapter reads use
        // the view without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A pending lookup item means the progress dialog was up, so the local flag becomes
            // true and the playlist load below uses age 0.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            // These three bring back the spinner request and the refresh-item state, so
            // onCreateOptionsMenu builds the menu as it was.
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch; after recreation the index was already
        // consumed, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // While the manager is still loading, no second load is issued; its LOADED or NOT_LOADED
        // broadcast reaches the receiver that onStart registers.
        if (!Audio119437_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119437_track_types, R.array.Audio119437_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets the refresh menu item.
                refreshNeeded = true;

                //----------------------------------------------------------------------------------------
                //	Load playlist if it's older than 24 hours (1440 minutes = 86400000 ms),
                //	or in any case while track info is being shown.
                //----------------------------------------------------------------------------------------
                loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // current modes, and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio119437/playlist_98";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio119437_track_files,
                        R.array.Audio119437_track_titles,
                        R.array.Audio119437_track_descriptions,
                        R.array.Audio119437_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getCurrentShuffleMode();
                trackExpander.repeatMode = getCurrentRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are worked out here; after recreation the restored
                // values stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119437_track_types, R.array.Audio119437_track_files);
            }
            // Resumes the spinner for an expansion that outlived the old instance; if the menu is
            // not built yet, the request is deferred through startProgressWhenReady.
            if (Audio119437_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentArea = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentArea, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs used through showDialog. The platform keeps each one until
     * removeDialog is called, and onPrepareDialog fills it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // Closing by OK or by cancel clears the flag, so onPrepareDialog
                                // stops filling the dialog and onSaveInstanceState stops saving
                                // its scroll.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_GETTING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, forgets its item and
                        // removes the dialog, so the next request builds a new one; with no task
                        // running, nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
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
     * Priority is the saved preference, then this playlist, then the service, then SEQUENTIAL;
     * getSavedShuffleMode itself falls back to the SEQUENTIAL name when nothing was stored.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = getSavedShuffleMode();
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
     * Same order as for shuffle: the saved preference, then this playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
            Playlist.RepeatMode repeatMode;

            repeatMode = getSavedRepeatMode();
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
     * One named preference file holds PLAYLIST_MODE and REPEAT_MODE, while the list position uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        final SharedPreferences prefs = getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored value is a ShuffleMode constant name, and valueOf throws IllegalArgumentException
     * for any other name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String playlistMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    /**
     * Same scheme for REPEAT_MODE, with the name of OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Example: with rows 4 to 9 on screen and row 4 cut off, row 5 is the first completely visible
     * row and is stored; if no row is completely visible, -1 comes back and 0 is stored instead.
     * The playlist's playback state and current index are stored with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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
     * Attaches the playlist to the list, creating the adapter the first time, scrolls to the
     * stored row, and, once both a playlist and a service exist, uses up any pending auto-play
     * request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119437));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // By precedence this is stopped || (paused && !samePlaylist): auto-play starts
                // when nothing plays or when a different playlist is paused, but it does not
                // interrupt this playlist's paused or playing track, nor another playlist that is
                // playing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is used up even when the track did not start.
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, only a pending auto-play request plays track 0.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        final Intent intent = new Intent("com.ElraRia.Audio119437.PlaylistManager.action.SAVE", null, this, Audio119437_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119437_playlist.json");
        // The playlist reaches the manager through its static current playlist rather than through
        // the intent, so it must be set before the SAVE intent is sent.
        Audio119437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, stores it under
     * PLAYLIST_MODE, and shows statusText when it is non-empty. Turning SHUFFLE on reshuffles this
     * playlist each time; the service copy is shuffled only when there is no local playlist or its
     * order differs from the local one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, stores it under REPEAT_MODE, and shows
     * statusText when it is non-empty; the menu handlers pass null and so show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other value
     * restore the shuffle drawable tinted secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the repeat drawable in secondaryColor, ONE_TRACK switches to the
     * repeat-one drawable in primaryColor, and ALL_TRACKS ends with the repeat drawable in
     * primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single Toast is reused, with its text
     * replaced, and shown again.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Plays the track that was selected in the list.
     *
     * @param position Position of the selected track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist cursor. Then, if the adapter has an item at that row and the service is
     * known, it hands the playlist to the service and sends a play intent for that index; without
     * a service, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio119437.this, audioService.getClass());
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes the next updateControls take the new
                // track's now-playing text.
                trackTitleView = null;

                // If the service is not bound, the same play intent is used to bind it, and
                // onServiceConnected then refreshes the controls; otherwise they are refreshed
                // now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; see hasPhoneService.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(SET_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(SET_NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(SET_ALARM_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reports phone capability unless a TelephonyManager exists and says PHONE_TYPE_NONE; a
     * missing manager counts as capable.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Context-menu group ids. The ringtone, notification and alarm ids 1 to 3 also serve as
     * runtime-permission request codes, so onRequestPermissionsResult switches on them.
     */
    private static final int TRACK_INFO_GROUP = 6;
    private static final int SHARE_GROUP = 4;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_RINGTONE_GROUP = 1;

    /**
     * Sound types sent to SetRingtoneService. Group 3 (alarm) maps to type 4, so group ids and
     * types cannot be swapped for each other; getRingtoneTypeName accepts only these three values.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Initiate contextual actions for a particular context menu item.  The
     * default implementation dispatches the selected menu item properly to
     * various contextual and Activity menu functions, so it is generally not
     * necessary to override this method.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu; -1 marks an item
        // without one, which goes straight to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean handled;
        AudioItem audioItem;

        handled = true;

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm follow the same path: with system-settings write
            // access they go straight to the storage-permission step, otherwise write access is
            // asked for first. The group id travels along as the pending sound kind.
            case SET_RINGTONE_GROUP:
                if (showRingtoneOption) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_GROUP, position);
                    }
                }
                break;

            case SET_NOTIFICATION_SOUND_GROUP:
                if (showNotificationOption) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_GROUP, position);
                    }
                }
                break;

            case SET_ALARM_SOUND_GROUP:
                if (showAlarmOption) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(SET_ALARM_SOUND_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_GROUP, position);
                    }
                }
                break;

            // Sharing uses describeTrack and falls back to listening_to with the theme name; a
            // missing playlist or item gives an error toast and nothing is shared.
            case SHARE_GROUP:
                if (showShareOption) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemDescription = describeTrack(audioItem);
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Its onPrepareDialog starts the metadata lookup for pendingTrackInfoItem.
                        showDialog(TRACK_INFO_GETTING_DIALOG);
                    }
                }
                break;

            case CACHE_AND_PLAY_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are cached; for any other item this entry
                    // does nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in their extras count as the same one
                        // and would share extras.
                        int intentCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the row, the playlist id, the manager's action
                        // prefix, the title when there is one, and a PendingIntent for loading the
                        // saved playlist, so whoever fires it later can find the playlist and the
                        // row.
                        Intent autoPlayIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119437_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio119437_PlaylistManager.createLoadIntent(this, "Audio119437_playlist.json");
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, intentCode, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is started directly;
                                // otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the AUTOPLAY flag and the PendingIntent.
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // PendingIntent.getService returned null, so nothing is downloaded and
                            // an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CACHE_ITEM_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same choice between a direct call and a DOWNLOAD intent as above, with
                        // auto-play off.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case CANCEL_CACHE_GROUP:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_ITEM_GROUP:
            // Both groups simply play the row through playTrack.
            case ADD_ITEM_GROUP:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_ITEM_GROUP:
                // Pause acts only on the row that is the current track of the playlist the service
                // holds; for any other row it does nothing, and stop below follows the same rule.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_ITEM_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case RESET_ITEM_GROUP:
                // Reset rewinds the row. If it is the current track of the service's playlist, the
                // player seeks to 0 and the stored position is cleared; for any other row only the
                // stored position is cleared, which needs the cache service. The list is redrawn
                // only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(position), 0);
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

            case DELETE_CACHED_ITEM_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes out as a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);

                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }

                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", artist "B" and no year
     * give "Song (A, B)"; a year 2001 alone gives "Song (2001)"; a remote item then gets a space
     * and its uri appended. With no title, the uri alone is used. The result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String itemDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String trackYear = audioItem.year;

                boolean gotAlbumName = (albumName != null && albumName.length() > 0);
                boolean gotArtistName = (artistName != null && artistName.length() > 0);
                boolean gotTrackYear = (trackYear != null && trackYear.length() > 0);

                if (gotAlbumName || gotArtistName || gotTrackYear) {
                    String details = "(";
                    if (gotAlbumName) {
                        details += albumName;
                        if (gotArtistName) {
                            details += ", " + artistName;
                        }
                        if (gotTrackYear) {
                            details += ", " + trackYear;
                        }
                    } else if (gotArtistName) {
                        details += artistName;
                        if (gotTrackYear) {
                            details += ", " + trackYear;
                        }
                    } else if (gotTrackYear) {
                        details += trackYear;
                    }
                    details += ")";

                    title += " " + details;
                }

                boolean gotShareableUri = audioItem.isRemote();
                if (gotShareableUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                itemDescription = title;
            } else {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Sound kind, as a group id, and row waiting on a permission answer; -1 in either means
     * nothing is pending. The dialogs, the result callbacks and the granted path reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the sound flow: stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE, explaining first when the platform says to, or sets the sound at
     * once if the permission is already granted. The request code passed to requestPermissions is
     * the group id, which onRequestPermissionsResult maps to a sound type.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(Audio119437.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio119437.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals the requestCode stored above, so this
                                // answer is routed the same way as the direct request.
                                ActivityCompat.requestPermissions(Audio119437.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // permission not granted
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio119437.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted

            switch (requestCode) {
                // Group-to-type mapping: 1 to RINGTONE, 2 to NOTIFICATION_SOUND and 3 to
                // ALARM_SOUND (4); any other code sets nothing.
                case SET_RINGTONE_GROUP:
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_GROUP:
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case SET_ALARM_SOUND_GROUP:
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not live and, for ringtones only, that telephony is present, showing
     * a specific toast at the first failure. When all checks pass, SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        AudioItem item;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean isValidTrack = playlist.isValidIndex(position);
                if (isValidTrack) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio119437.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone is refused there.
                        if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(Audio119437.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio119437.this, SetRingtoneService.class);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio119437.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio119437.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio119437.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both yes and no, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing by back or an outside touch goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSystemSettings() {
        boolean canWrite;

        // From API 23 (M) writing system settings needs a per-app user grant that
        // Settings.System.canWrite reports; below that level the check is skipped and access is
        // assumed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * First step when system-settings write access is missing: stores the request and asks the
     * user. Yes opens the platform's manage-write-settings screen for this package, whose return
     * arrives in onActivityResult under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // permission not granted
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; access is checked again directly. If it is granted and a request
        // is still pending, the flow goes on to the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty grantResults, as when the request is interrupted, count as denied. Whatever the
     * answer, the pending request is cleared at the end, including for codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {

            case SET_RINGTONE_GROUP:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_GROUP:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case SET_ALARM_SOUND_GROUP:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Turns a sound type into its display name for toasts; only the three RINGTONE_TYPE values are
     * accepted, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Storing the list position here keeps it current every time the activity leaves the
     * foreground, before onStop or a recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        //----------------------------------------------------------------------------------------
        //	Remember the list position.
        //----------------------------------------------------------------------------------------
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Text shown in the track-info dialog, filled by fillTrackInfo or by the metadata listener and
     * saved across recreation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched, or null. It is set before
     * showDialog(TRACK_INFO_GETTING_DIALOG) and cleared when the lookup ends, fails or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one on only one side loses
     * that value on the next restore.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Extra names read from the launching intent.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GETTING_DIALOG = 3;

    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running lookup for the track-info dialog, which is a Downloader, AssetInfoTask or
     * RemoteInfoTask; the progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The refresh action item, or null when the menu is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null; onCreateOptionsMenu starts
     * the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean refreshNeeded;

    /**
     * Uri of the last stream whose info request failed with a URL or connection error; isNewUrl
     * compares against it so that stream is not queried again. It is volatile, so a write made in
     * the downloader's callback is visible to other threads.
     */
    volatile String lastBadUrl;

    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and a service are present; onCreate clears
     * it.
     */
    private boolean autoPlayPending;

    /**
     * Loads the content ad into the same area that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentArea = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentArea, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cache and playback action groups that onContextItemSelected handles.
     */
    private static final int CACHE_AND_PLAY_GROUP = 11;
    private static final int CACHE_ITEM_GROUP = 12;
    private static final int CANCEL_CACHE_GROUP = 13;
    private static final int PLAY_ITEM_GROUP = 14;
    private static final int ADD_ITEM_GROUP = 15;
    private static final int PAUSE_ITEM_GROUP = 16;
    private static final int STOP_ITEM_GROUP = 17;
    private static final int RESET_ITEM_GROUP = 18;
    private static final int DELETE_CACHED_ITEM_GROUP = 19;

    /**
     * Rebuilds the whole control bar from the service. With no service, or with another playlist
     * playing, the bar shows no_track, 0:00 times, a disabled seek bar and the play button.
     * Otherwise the seek bar is scaled to the duration, the position and times are shown,
     * progressUpdater starts while playing, and a seek listener is installed.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet (no cached
                    // view, no text, or no_track), so a title already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String seekTime;
                    // -1 from getPosition or getDuration means the value is unknown, and the bar
                    // shows 0:00 for it.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTimeText(seekTime);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while this playlist is still the active one, but the time
                // text follows the thumb either way. Changes made through setProgress arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int position, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            }
        }
    }

    /**
     * Asks the manager to load the saved file and passes the age limit in milliseconds with the
     * request; the receiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylistIfStale(long maxAgeMs) {
        final Intent intent = new Intent("com.ElraRia.Audio119437.PlaylistManager.action.LOAD", null, this, Audio119437_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119437_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the current time visible; it needs both the blinker and the
     * cached time view.
     */
    private void showCurrentTime() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is made visible: pause only when playing is reported and this
     * playlist is the service's, play otherwise. The buttons are looked up here if onCreate did
     * not find them.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        final boolean playing = (isPlaying && isCurrentPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared gate for the receivers, the controls and the seek listener: true only when a service
     * and a playlist both exist and isSamePlaylist reports that the service holds this playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Used for the Stopped state; it finds the seek bar again if onStop cleared the field.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The time view is cached on its first lookup; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState and the no_track comparisons.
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
     * Starts a background expansion: a playlist built with only this activity's id, source, modes
     * and owner is placed in the manager, then the EXPAND intent goes out with the four resource
     * array ids and a request to save afterwards. The spinner starts at once and stops on the
     * EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119437.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119437_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio119437/playlist_98";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getCurrentShuffleMode();
        playlistExpander.repeatMode = getCurrentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist newPlaylist = playlistExpander.build();
        Audio119437_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119437_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119437_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119437_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119437_track_types);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119437_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Carries the service's position and playback state over to targetPlaylist and hands it to the
     * service. When the service holds a playlist that does not match this.playlist, the sync goes
     * on only if it matches targetPlaylist; when the service holds no playlist, targetPlaylist is
     * handed over without any state.
     */
    private void syncPlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    //----------------------------------------------------------------------------------------
                    //	Only take over the service's position when it plays a matching playlist.
                    //----------------------------------------------------------------------------------------
                    if (!servicePlaylist.matches(targetPlaylist)) {
                        return;
                    }

                    //----------------------------------------------------------------------------------------
                    //	Find the track that is currently playing, first by the service playlist's
                    //	current index, then by the service's current item.
                    //----------------------------------------------------------------------------------------
                    int currentIndex = -1;
                    // The service playlist's current index is used only if the item at that index
                    // of targetPlaylist really is the item the service is playing. Otherwise the playing item is
                    // searched in targetPlaylist, first by item and then by URI.
                    final int computedIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 and target row 3 holding the item the service
                    // plays, so 3 is used. If row 3 holds another item, the playing item is
                    // searched with indexOf and then by uri; -1 from both leaves the cursor where
                    // it was.
                    if (computedIndex != -1 && targetPlaylist.isValidIndex(computedIndex)
                            && AudioItem.areSame(targetPlaylist.getItem(computedIndex), audioService.getCurrentItem())) {
                        currentIndex = computedIndex;
                    } else {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = targetPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = targetPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    if (targetPlaylist.isValidIndex(currentIndex)) {
                        targetPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, even when the
                // index search was skipped.
                targetPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Fills the dialog fields for a live stream. Without stream data (null or
     * DownloadResult.empty()) only the title and description appear. With data, the song title
     * goes under the item title after two line separators, and the stats text lists online or
     * offline (a non-zero status means online), listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are emptied so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult shoutcastInfo) {
        String shoutcast;
        if (shoutcastInfo == null || shoutcastInfo == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }

            shoutcast = "";
            String connected = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += connected;

            shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }

        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to mainHandler: the progress
     * dialog goes, the fields are filled, the scroll resets to the top and the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info is shown.
                    removeDialog(TRACK_INFO_GETTING_DIALOG);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Gets the cache path for a file name from the cache service and checks that the file exists;
     * the result is false for a null or empty name or when the cache service is not bound.
     * CacheSyncTask passes the file names of cache records here.
     */
    private boolean isCached(String audioUri) {
        boolean isCached = false;

        if (audioCacheService != null) {
            if (audioUri != null && audioUri.length() > 0) {
                File audioFile = new File(audioCacheService.getItemPath(audioUri));
                isCached = audioFile.exists();
            }
        }
        return isCached;
    }

    /*
     *	Called just before the dialog box is displayed or redisplayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, the stored fields are written into the view before each showing;
        // for the progress dialog, the lookup is started, and its callbacks later replace the
        // progress dialog with the info dialog.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Filling happens only while showingTrackInfo is set, which the lookup callbacks set
            // before calling showDialog.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleTextView != null) {
                        // A missing title shows track_has_no_title instead.
                        trackInfoTitleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section below (artist, album, year, stream stats, description) follows
                    // one rule: a null or empty text hides its heading, divider and text view, and
                    // otherwise all three are shown with the text.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistTextView != null) {
	                        trackInfoArtistTextView.setText(trackInfoArtist);
	                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionTextView != null) {
	                        trackInfoDescriptionTextView.setText(trackInfoDescription);
	                        trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied through post, so it happens after this
                            // preparation returns, and only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_GETTING_DIALOG) {
            // Live streams query the stream itself unless the URI equals lastBadUrl, in which
            // case the info opens with the title only. Assets are read through a file descriptor,
            // and all other items are fetched remotely.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        // Set again so that onSaveInstanceState keeps the item while the download
                        // runs.
                        pendingTrackInfoItem = item;

                        Downloader.DownloadListener streamInfoListener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // Success goes through showTrackInfo, which clears the task and
                                // the item and switches dialogs through the main handler.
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
                        };

                        // Stored so that cancelling the progress dialog, or onDestroy, can stop
                        // it.
                        Downloader downloader = new Downloader(streamInfoListener);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    // A stream that failed before opens the info with its title only, without
                    // being contacted.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                // Shared by the asset and remote lookups. A null info fills artist, album and year
                // with empty strings so those sections hide, and the stats text is set empty for
                // these items.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Cleared before the post, so onSaveInstanceState no longer records a
                        // lookup that has already ended.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_GETTING_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Asset items are read locally through an AssetFileDescriptor, with the playlist
                // folder, when set, placed in front of the path. Example: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetInfoTask.execute(fd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither live nor an asset has its metadata fetched from its
                // uri.
                RemoteInfoTask metadataTask = new RemoteInfoTask(metadataListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(item.uri);
            } else {
                // With no pending item, as after a recreation that lost it, the progress dialog is
                // removed with a toast. The removal is posted because this runs inside showDialog.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
                            Toast.makeText(Audio119437.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a ProgressBar when the menu exists; otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean later = true;

        // Do the rotation animation on the action bar refresh item.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            later = false;
        }
        startProgressWhenReady = later;
    }

    /**
     * Restores the plain refresh icon and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        // Stop the animation on the action bar refresh item.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views that onCreate looks up, including recycler.
        this.setContentView(R.layout.audio_main);
    }

    /*
     *	Checks the cache state of every track against the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's
         * playlist, audio service and cache service through it on a background thread.
         */
        Audio119437 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Becomes the task result: true when any cache record was changed.
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per pass; queued downloads start only when downloading is allowed.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // The current item is AudioItem.empty() when the service holds another
                    // playlist, and the later updates also test samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            // Rows with no downloaded record skip the cache checks but can still
                            // receive the play-state update below.
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The cached flag is cleared when the file is gone. A DOWNLOADED record that is not yet flagged is
                                // flagged if its file exists, and is reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state tested here comes from the record fetched above,
                                // before the updates just made to it.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download is started only when downloading is allowed
                                // and the item is downloadable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; in any other state the
                            // row is left unchanged and counts as no change.
                            if (samePlaylist && isCurrent) {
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
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled, and play states are left alone.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after a pass that was not cancelled; the list is redrawn only
         * when a record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
