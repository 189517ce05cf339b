/*
 * Shows a playlist of audio tracks with playback controls, driving a bound AudioService for
 * playback and a bound AudioCacheService for downloads. The list is either built directly from
 * resource arrays or obtained through Audio119285_PlaylistManager, which loads, expands and saves
 * a JSON file and answers with local broadcasts handled by PlaylistManagerReceiver. Services and
 * receivers are bound and registered in onStart and released in onStop. When the playback service
 * connects, its playlist is reconciled with the on-screen one, and the seek bar, buttons and title
 * then follow service state and broadcasts. Ringtone, notification and alarm actions pass through
 * write-settings and storage permission checks that carry pendingRequestType and
 * pendingTrackPosition across dialogs and results. Shuffle and repeat modes are stored in shared
 * preferences and pushed into both the local and the service playlists.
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

import com.ElraRia.AudioService.PlaybackState;
import com.ElraRia.CacheItem.CacheState;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter. Its fields are declared in two places, at the top and again
 * near the end of the class.
 */
public class Audio119285 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * -1 until onCreate replaces it with the activity's theme.
     */
    int themeId = -1;
    /**
     * Holds the request type (1 ringtone, 2 notification, 3 alarm) while a permission dialog,
     * system settings screen or permission request is open; -1 means nothing is pending. It is
     * always set and cleared together with pendingTrackPosition.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It is read back in
     * onRequestPermissionsResult and onActivityResult, because those callbacks carry no track
     * position.
     */
    private int pendingTrackPosition = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop so that it
     * does not outlive the binding.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * This starting value stays in effect only when applyThemeColors finds no toolbar theme
     * attribute. Otherwise onCreate replaces it with the theme's primary text color.
     */
    private int accentColor = -536870913;
    /**
     * applyThemeColors always overwrites this, first with the accent color and then with the
     * theme's secondary text color when a toolbar theme exists.
     */
    private int secondaryColor = -536870913;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view existed. It is saved
     * in instance state, and its equality with the no_track string decides whether the stopped
     * state may blank it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Set once the playback service connection reports connected. onStart binds only when both
     * this flag and bindPending are false, so a second onStart does not bind twice.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind call that has been issued but may not have connected yet. onStop clears it
     * together with serviceBound.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Tracks the cache service binding separately from the playback binding. onStop unbinds only
     * when this is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate which context-menu entries are added and whether the matching selections
     * act. The share flag also gates the share entry of the context menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinker tick, so the current-time label alternates between visible and
     * invisible while the blinker runs.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track-info dialog is open. It survives recreation through instance state, and
     * when set it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description inside the track-info dialog. It is restored by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created on the thread that constructs the activity. Metadata callbacks post their dialog
     * work through it so that it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The blinker drives this runnable. It is started when playback pauses, and startBlinking
     * stops it and leaves the time label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio119285.this.currentTimeView != null) {
                Audio119285.this.currentTimeView.setVisibility(Audio119285.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio119285.this.blinkVisible = !Audio119285.this.blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms on the seek bar for as long as the service reports playing.
     * It ends on its own once playback stops, the service is gone or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none. The bar then receives -1 and the
                // label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Shared by every instance, so reachability is checked through one object for the "material"
     * parent type.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119285_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always yields "audio_event", the lowercased type name with the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts, so a card mounted read-only is treated like no storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Defaults to true when no TelephonyManager is available, and becomes false only when the
     * reported phone type is PHONE_TYPE_NONE. Ringtone actions depend on this check.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * When this returns false, requestWriteSettingsPermission sends the user to the system
     * settings screen before any storage check happens.
     */
    private boolean canWriteSettings() {
        // from Marshmallow on, writing system settings needs a special permission
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Records the pending request before showing the dialog, so onActivityResult with code 50 can
     * resume the same action. Both buttons share one listener, so the switch on the button id
     * separates confirming from declining.
     */
    private void requestWriteSettingsPermission (final int requestCode, final int trackPosition) {
        pendingRequestType = requestCode;
        pendingTrackPosition = trackPosition;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the settings screen opens
                                // on this app's write-settings switch.
                                settingsIntent.setData(Uri.parse("package:com.ElraRia"));
                                // Request code 50 is the code onActivityResult checks to resume
                                // the pending action.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending state, so a later settings result
                                // cannot act on it.
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Request codes 1, 2 and 3 are the pending request types passed through
     * checkStoragePermission. They map to sound types 1, 2 and 4; for example, an alarm pick
     * arrives as code 3 and calls setAsSound with type 4. A denial or an empty result does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from the pending field, because the permission callback
                    // does not carry it.
                    setAsSound(pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // reset permission state
        pendingRequestType = -1;
        // Pending state is cleared for every request code, including codes handed to the
        // superclass.
        pendingTrackPosition = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and both pending
     * values are set, the storage check runs next and may open yet another dialog or permission
     * request; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // requested permission to write system settings; try again
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    checkStoragePermission(pendingRequestType, pendingTrackPosition);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request first, because the permission callback needs it. If storage
     * permission is already granted, the action runs at once and the state is cleared. Otherwise
     * either a rationale dialog or a direct permission request is issued with the request type as
     * its request code.
     */
    private void checkStoragePermission (final int requestCode, final int trackPosition) {
        pendingRequestType = requestCode;
        pendingTrackPosition = trackPosition;

        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            boolean showUI = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale dialog appears only when Android asks for an explanation. Otherwise
            // the request goes straight to the system prompt.
            if (showUI) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending type, so
                                        // onRequestPermissionsResult receives 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio119285.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returning here leaves the pending state in place for onRequestPermissionsResult.
            return;
        }

        // Request type 3 becomes sound type 4. getSoundTypeName accepts only 1, 2 and 4, so
        // passing 3 through directly would make it throw.
        switch (requestCode)
        {
            case 1:
                setAsSound(trackPosition, 1);
                break;
            case 2:
                setAsSound(trackPosition, 2);
                break;
            case 3:
                setAsSound(trackPosition, 4);
                break;
            default:
        }

        // reset permission state
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Yes and No share one listener, and dismissing the dialog without a button goes to the cancel
     * listener.
     */
    private void showPermissionDialog (String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-stream item,
     * and telephony for ringtones (type 1). Each failure shows a toast. Notification and alarm
     * sounds skip the telephony check. The work itself is done by SetRingtoneService, which
     * answers through SetRingtoneReceiver.
     */
    private void setAsSound (int trackPosition, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A device without a phone can still set notification and alarm sounds.
                        // Only type 1 is refused there.
                        if (hasTelephony() || soundType != 1) {
                            // The item, its playlist folder and the sound type travel as extras,
                            // so the service can locate the file on its own.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs in the background after the cache service connects, reconciling cache records with the
     * visible playlist and with the files on disk. It returns whether any record changed, so the
     * UI thread redraws the list only when needed. The activity's fields are read directly from
     * the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Object> {

        /**
         * Must be assigned before execute. cacheConnection does this right after constructing the
         * task.
         */
        Audio119285 activity;

        @Override
        protected Object doInBackground(Void[] params) {
            // Set wherever a cache record is rewritten, and returned as the task result.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (playlist != null && activity.cacheService != null) {

                // Used only to decide whether downloads still marked as queued are restarted.
                boolean networkConnected = NetworkState.isDownloadAllowed();

                AudioItem serviceItem;
                boolean samePlaylist;

                if (audioService != null) {
                    // Stays the empty item when the service plays another list.
                    // listItemIsCurrentTrack is always combined with samePlaylist below, so a
                    // match in that case has no effect.
                    serviceItem = AudioItem.empty();
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist) {
                        serviceItem = audioService.getCurrentItem();
                    }

                    int listSize = playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        // Checked once per item so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Computed before the cache checks, because the state mirroring at the
                            // end of the loop also needs it for items the cache has no downloaded
                            // record of.
                            boolean listItemIsCurrentTrack = audioItem.matches(serviceItem);

                            // Only items the cache reports as downloaded have their records
                            // checked against disk. Other items still reach the current-track
                            // mirroring below.
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    // unpin the item unless its file can be found
                                    boolean exists = false;

                                    // A null or empty file name counts as a missing file, so the
                                    // pinned item is unpinned.
                                    if (activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        if (new File(activity.cacheService.getItemPath(
                                                item.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A downloaded but unpinned record is pinned when its file
                                    // exists, and reset to NONE when it does not. Either way the
                                    // list must redraw, so changed is set in both cases.
                                    if (item.state == CacheState.DOWNLOADED) {
                                        // check whether file has disappeared
                                        boolean exists = false;

                                        if (activity.cacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0) {
                                            if (new File(activity.cacheService.getItemPath(
                                                    item.fileName)).exists()) {
                                                exists = true;
                                            }
                                        }

                                        if (exists) {
                                            activity.cacheService.setItemCached(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state comes from the record fetched before the updates
                                // above.
                                CacheState state = item.state;

                                // Only queued items that are downloadable and not live streams are
                                // restarted, and only when downloading is currently allowed.
                                if (networkConnected && state == CacheState.QUEUED) {
                                    // restart downloads that are still marked as queued
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // an item marked as playing that is not the
                                    // service's current track is set to stopped
                                    if (!samePlaylist || !listItemIsCurrentTrack) {
                                        // Leftover PLAYING or STREAMING marks on rows the service
                                        // is not playing become STOPPED, so no row keeps showing a
                                        // play indicator.
                                        activity.cacheService.setItemStatus(uri,
                                                CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // mirror the service state for the current track
                            if (samePlaylist && listItemIsCurrentTrack) {
                                // Playing is checked before paused. A stopped service leaves the
                                // row's status as the earlier steps set it.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService
                                                .setItemStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService
                                                .setItemStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // audioService is null
                    int listSize = playlist.size();
                    // Without a playback service there is no state to mirror and no queue restart.
                    // Only the file-on-disk checks run.
                    for (int i=0; i<listSize; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    // unpin the item unless its file can be found
                                    boolean exists = false;

                                    if (activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        if (new File(activity.cacheService.getItemPath(
                                                item.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }

                                    // A pinned item whose file still exists needs no change and
                                    // must not set the changed flag.
                                    if (exists) {
                                        continue;
                                    }

                                    activity.cacheService.setItemCached(uri, false);
                                }
                                else if (item.state == CacheState.DOWNLOADED) {
                                    // check whether file has disappeared
                                    boolean exists = false;

                                    if (activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        if (new File(activity.cacheService.getItemPath(
                                                item.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (exists) {
                                        activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                }
                                else {
                                    // Records in other states are left untouched and do not count
                                    // as changes.
                                    continue;
                                }
                                // Reached only after a record has been rewritten in one of the two
                                // branches above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is boxed into the Object result and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache skips the redraw, and the
         * whole list is refreshed because any row may have changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            if (!isCancelled() && changedResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The share item is either forced into the toolbar with its share icon or removed. The refresh
     * item is kept only when needRefreshAction is set. If a refresh started before the menu
     * existed, progressActive is still true and startRefresh can now place its spinner on the
     * item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefresh();
            }
        }
        else {
            // Nulling the reference makes startRefresh and stopRefresh treat the spinner as
            // unavailable.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Marks the submenu entries for the current modes each time the menu opens. Every shuffle mode
     * other than SEQUENTIAL checks the "on" entry, and OFF or any unlisted repeat mode checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the menu items matching the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The mode normally comes from stored preferences, so the checks match what the
                // indicator buttons last set.
                ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists. Shuffle entries apply the mode
     * but still report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the list, so refreshList
                // can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String content = "";
                // When the service holds a track, its now-playing text is used unless it is empty
                // or equals no_track. A live stream adds a space and its URI, so the shared text
                // can be followed by another listener.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        if (content.length() > 0) {
                            content = content + " ";
                        }
                        content = content + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no active service track, the playlist's current item is described
                    // instead, provided one is selected.
                    content = describeTrack(playlist.getCurrentItem());
                }
                // Empty content falls back to the listening_to string filled with the theme's
                // name.
                String text = content.length() == 0
                        ? getString(R.string.listening_to,
                        ThemeResolver.getName(this, themeId)) : content;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent as a stop-action intent to the service class rather than as
                    // a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and shuffle items that report false, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A named preference file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which keeps the list position and playback state under the activity's own
     * file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference normally wins, because loadShuffleMode returns null only when no
     * preferences object is available. The playlist, the service and SEQUENTIAL are fallbacks in
     * that order.
     */
    private ShuffleMode getShuffleMode () {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private RepeatMode getRepeatMode () {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            // A fresh install has no stored value, so the default name gives SEQUENTIAL.
            String modeName = settings.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            // valueOf needs the stored text to be an exact constant name. Within this class, only
            // setShuffleMode writes the key, using mode.name().
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Mirrors loadShuffleMode for the repeat mode, with OFF as the default when nothing is stored.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Does nothing before the layout manager exists. Along with the list index it stores the
     * playlist's playback state and current track, and commit writes all of it synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // The position is -1 when no row is completely visible, for example a single row taller
        // than the screen. It is stored as 0.
        if (firstVisibleItem == -1) firstVisibleItem = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Get a preferences editor and save the list index
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Order matters: the visible list first, then the service's list, then the icon, the
     * preference and the optional toast. Shuffling the visible list first means the service list
     * can then be compared with its new order.
     */
    private void setShuffleMode (ShuffleMode mode, String alertText) {
        Playlist list = playlist;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                list.shuffle();
            }
        }

        // The service's list gets the same mode, so its playback order follows the indicator even
        // when it is a separate object.
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        else {
            list = null;
        }

        if (list != null) {
            list.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // do not shuffle the service list if it
                // has the same content as the user-visible list
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !list.hasSameOrder(playlist);
                }
                if (shuffle) {
                    list.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Persisting the mode keeps it in force after recreation, because getShuffleMode prefers
        // the stored value.
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

    /**
     * The service is told through its setter, while the visible list's field is written directly.
     * The icon and stored preference follow, and a toast is shown only when alert text is given.
     */
    private void setRepeatMode (RepeatMode mode, String alertText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Each entry uses the track index as its item id and a group id naming the action: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected dispatches on
     * the group. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        // the menu group ID identifies the kind of action
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            int title = R.string.audio_context_menu_title;
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track-info entry is added only when the row has an item. Otherwise the
                // header falls back to the generic title string.
                int groupId = 6;
                int itemId = index;
                int order = 0;
                menu.add(groupId, itemId, order, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(title);
            }

            int groupId = 1;
            int itemId = index;
            int order = 0;
            int titleId = R.string.audio_context_menu_ringtone;

            // Ringtone needs both the flag and a phone, which matches the telephony check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(groupId, itemId, order, titleId);
            }

            groupId = 2;
            itemId = index;
            order = 0;
            titleId = R.string.audio_context_menu_notification_sound;

            if (notificationEnabled) {
                menu.add(groupId, itemId, order, titleId);
            }

            groupId = 3;
            itemId = index;
            order = 0;
            titleId = R.string.audio_context_menu_alarm_sound;

            if (alarmEnabled) {
                menu.add(groupId, itemId, order, titleId);
            }

            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 11 to 19 are handled here as well as the groups this class adds. Every handled group
     * returns true, even when a flag or a missing service made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the group ID identifies the kind of context menu item; unknown
        // groups are passed on to the superclass method
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Set only by group 18 when a saved position was reset and the rows need redrawing.
        boolean needRefresh = false;

        int group = item.getGroupId();
        switch (group) {
            // Sound actions use their group id as the request type: write-settings access comes
            // first when it is missing, then storage permission, then setAsSound.
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The item is parked in pendingItem because showing dialog 3 triggers
                        // onPrepareDialog, which starts the lookup for it.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this autoplay PendingIntent and the nested load
                        // PendingIntent from being matched with earlier ones that share the same
                        // intent data.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play request is prepared now but fired later by the cache service
                        // once the download completes. It carries the index, the player type, the
                        // playlist id and the manager prefix the service needs.
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119285_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the playback side reload the saved JSON
                        // playlist before playing the index.
                        Intent loadIntent = Audio119285_PlaylistManager.createLoadIntent(this,
                                "Audio119285_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download with autoplay is requested by starting the cache service
                            // with intent extras.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Both groups simply play the row's track, the same as a row tap.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service is on this playlist and this row is its current track.
            // The start position and autoplay are reset before the pause intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean listItemIsCurrentTrack = samePlaylist && playlist.isCurrentIndex(index);

                    if (samePlaylist && listItemIsCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio119285.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Same guard as the pause group, but sends the stop action.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean listItemIsCurrentTrack = samePlaylist && playlist.isCurrentIndex(index);

                    if (samePlaylist && listItemIsCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio119285.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Download without autoplay. Live streams and non-downloadable items are ignored, and
            // an unbound cache service is reached through a DOWNLOAD intent instead.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file, either through the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Resets a track's saved position to 0. For the service's current track the player
            // also seeks to 0. For other rows only the cache record changes, which needs a bound
            // cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean listItemIsCurrentTrack = samePlaylist && playlist.isCurrentIndex(index);

                    if (samePlaylist && listItemIsCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    // The rows redraw only when a position was actually reset.
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Shares one row's description. Problems show a toast, and the chooser starts only
            // when an intent was built.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String content = describeTrack(audioItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to,
                                        ThemeResolver.getName(Audio119285.this,
                                                themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play hands the visible playlist to the service and starts at the list's current index, or at
     * 0 without a list. Pause and stop only send their actions. Prev and next move the service
     * when it plays this list; otherwise they only move the list's cursor.
     */
    @Override
    public void onClick(View v) {
        // Handler for button click
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives the list before the play intent, so the index in the
                    // intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio119285.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio119285.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio119285.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio119285.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // With the service on another list, only the local cursor moves and the rows
                    // redraw. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio119285.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio119285.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio119285.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes with a toast. The current mode comes from
                // preferences first.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // state.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters: the control stub is inflated and the buttons wired, then the recycler view
     * and its layout manager are set up before any playlist work, because refreshList and
     * restoreListPosition use them. Saved state is restored next, then the playlist is loaded or
     * built, and ads, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before any receiver registration in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119285_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the root id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set. They are looked up only when null, the same
        // pattern updatePlayPauseButtons uses.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set list recyclerView and item adapters
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved theme, so it is resolved once here.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // True when the info dialog was showing or a lookup was pending before recreation. In
        // either case the playlist is loaded with a max age of 0 instead of 86400000 ms (24
        // hours).
        boolean useCachedInfo;
        if (savedInstanceState != null) {
            useCachedInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = useCachedInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup interrupted by recreation leaves its item here, which also forces
            // useCachedInfo.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                useCachedInfo = true;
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
                setTrackTitle(statusText);
            }
            // The spinner flag, the refresh-action flag and expandability are restored, so a
            // refresh in progress keeps its spinner after rotation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            useCachedInfo = false;
        }

        Intent launchIntent = getIntent();
        // Read only on first creation, so recreation does not replay the auto-play request.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from its JSON file, and the
        // answer arrives as a broadcast. Otherwise the playlist is built synchronously from the
        // resource arrays and shown at once.
        if (!Audio119285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119285_track_types, R.array.Audio119285_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal launch passes 86400000 ms, a 24-hour maximum age, while a
                // launch restoring the info dialog passes 0.
                long duration = !showingTrackInfo && !useCachedInfo ? 86400000L : 0L;
                loadPlaylist(duration);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio119285.this);
                // The same id is given in expandPlaylist, so both paths build playlists with one
                // identity.
                expander.id = "Audio119285/playlist_18";
                expander = expander.fromResources(this, R.array.Audio119285_track_files,
                                R.array.Audio119285_track_titles,
                                R.array.Audio119285_track_descriptions,
                                R.array.Audio119285_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // When the manager is already busy, the saved flags are kept on recreation. A fresh
            // launch recomputes whether the list is expandable, and an ongoing expansion gets its
            // spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119285_track_types, R.array.Audio119285_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119285_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service with a START intent and the cache service when not yet bound, and
     * registers the three local receivers once each. refreshSeekBar runs at once, so the disabled
     * "no track" state shows until the service connects.
     */
    @Override
    public void onStart () {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, Audio119285.this,
                    AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected later
            // sets serviceBound.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, Audio119285.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver means none is registered. onStop unregisters each receiver and nulls it,
        // so each start registers exactly one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so the bar starts disabled until onServiceConnected
        // refreshes it again.
        refreshSeekBar();
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * Exactly one of play and pause is visible. Example: the service plays another list, so
     * playing becomes false and the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Stops the blinker and leaves the time label visible, so a running or stopped track shows a
     * steady time.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the sync task, unbinds both
     * services and unregisters all receivers. Nulling seekBar ends the progress updater's loop,
     * and nulling the title view makes the next refreshSeekBar take the title from the service.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio119285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            blinker.stop();
        }
        // Removes any spinner. onRestart and the manager broadcasts decide whether a refresh
        // starts again.
        stopRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving on pause keeps the scroll position even when the activity is destroyed without
     * stopping normally. configChanging is set only by onRetainCustomNonConfigurationInstance and
     * cleared here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Finds the seek bar again, because onStop nulls it. When the service plays this list, the bar
     * is enabled and synced with its duration, position and title. Otherwise the controls reset to
     * zeros and the no_track title, and the rows redraw.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean samePlaylist = isPlayingThisPlaylist();
            if (audioService != null && samePlaylist) {
                seekBar.setEnabled(true);
                // A service without a track leaves the bar at 0 and the labels unchanged.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                }
                else {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is applied only when no view has been found yet, no text
                    // is recorded, or the text is no_track, so an error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // The updater is scheduled only while playing. It stops scheduling itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act. A drag always moves the time label, but seeks the
                        // service only when it plays this list.
                        if (fromUser && audioService != null) {
                            // seek only when the user moved the bar
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                // Redraws so rows drop any now-playing marks, since the service is not on this
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up lazily, because the controls come from a stub that may not be
     * inflated.
     */
    private void setTotalTime (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text even when no title view exists yet, so it is saved and reapplied after
     * recreation.
     */
    private void setTrackTitle (String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Cancels a running metadata lookup and drops the pending item, so no callback opens a dialog
     * after destruction.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Accepts only 1, 2 and 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName (int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Saves everything onCreate reads back under the same keys. The scroll offset is read from the
     * live dialog view only while it is showing, and otherwise onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored as StartProgressWhenActionReady and restored into progressActive.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Android calls this only when the activity is being recreated for a configuration change, so
     * configChanging marks that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The title color becomes the
     * accent, and -1 there makes applyThemeColors resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * The parameter shadows the field. A value of -1 means resolve the accent from the toolbar
     * theme; if no theme attribute exists, the field keeps its previous value. The transport
     * controls, title and times use the accent, and the shuffle and repeat indicators use the
     * secondary color.
     */
    private void applyThemeColors (int accentColor) {
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, attr));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }

        // set secondary color (fall back to the accent color)
        secondaryColor = this.accentColor;
        // The secondary color falls back to the accent when the theme lookup has nothing better.
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, attr), this.accentColor);
        }

        ImageView playIconView = (ImageView) findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIcon and updateRepeatIcon later re-tint these indicators according to their
        // modes.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, which keeps the recycler
     * state. Then it restores the scroll position and handles a launch auto-play or a pending
     * refresh play. Without a service both wait for onServiceConnected, which repeats this logic.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio119285.this, Audio119285.this,
                    Audio119285.this, playlist, R.layout.audio_list_row_audio119285));
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The auto-play index from the launch intent is consumed here whether or not it
            // played, so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A paused service is taken over only when it is paused on a
                // different list, so a paused track of this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh there is nothing left to do, and the service is not
                // touched.
                if (!refreshPending) {
                    return;
                }
                // A pending refresh plays the first track under the same service condition as
                // auto-play.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Brings a freshly loaded playlist in line with the service before handing it over. If the
     * service plays an unrelated list, nothing changes. If it plays an equivalent list that does
     * not match the visible one, the current index is carried over. The playback state is then
     * copied, and the service receives the target list.
     */
    private void syncPlaylistState(Playlist targetPlaylist) {
        if (audioService == null || targetPlaylist == null) { return; }

        // With no service playlist the index and state sync is skipped, and the target is simply
        // handed to the service.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // A service list matching the visible one needs no index lookup, but still gets its
            // state copied and the target handed over.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                    return;
                }

                // synchronize the state of the new playlist with the service playlist
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if the target still holds its current item at
                // that index. Otherwise the track is found by item, then by URI.
                if (trackIndex == -1 || !targetPlaylist.isValidIndex(trackIndex) ||
                        !AudioItem.areSame(targetPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                    // the track indices do not match, so look the current track up
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: the service is at index 5, but after reload the same track sits at
                    // index 2. indexOf, or else indexOfUri, finds 2.
                    trackIndex = -1;
                    if (currentItem != null) {
                        trackIndex = targetPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            // fall back to URI
                            trackIndex = targetPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                }

                // A track that cannot be found leaves the target's current index unchanged.
                if (targetPlaylist.isValidIndex(trackIndex)) {
                    targetPlaylist.setCurrentIndex(trackIndex);
                }
            }
            targetPlaylist.playbackState = audioService.getState();
        }

        // The start position is reset, so handing over the list does not resume from an old
        // offset.
        audioService.setPlaylist(targetPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Builds the share text: the title plus a parenthesised list of the available fields among
     * artist, album and year. A live stream adds its URI, and an untitled item uses the URI alone.
     * The result is always wrapped in listening_to, and a null item gives listening_to with empty
     * content.
     */
    private String describeTrack (AudioItem item) {
        String content = "";
        String onlyPrefix;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title Intro, artist Band and album Live give "Intro (Band, Live)"; with
                // only the album it is "Intro (Live)"; with none of the three the title stands
                // alone.
                if (hasArtist || hasAlbum || hasYear) {

                    onlyPrefix = " (";

                    if (hasArtist) {
                        onlyPrefix += artist;
                        if (hasAlbum) {
                            onlyPrefix += ", " + album;
                        }
                        if (hasYear) {
                            onlyPrefix += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        onlyPrefix += album;
                        if (hasYear) {
                            onlyPrefix += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            onlyPrefix += year;
                        }
                    }

                    onlyPrefix += ")";
                }
                else {
                    onlyPrefix = "";
                }
                content = title + onlyPrefix;
                // Live streams append a space and their URI, as the toolbar share does.
                if (item.type.isLiveStream()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    content = item.uri;
            }
        }
        content = getString(R.string.listening_to, content);
        return content;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list cursor even when no service is connected. The service is asked to play only
     * when the adapter has an item at that index. If the service is not bound yet, the same play
     * intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Assumes the recycler view exists, as it does after onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        // The service receives the list before the play intent, so the index refers to this list.
        // Autoplay is switched off for this explicit choice.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio119285.this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes refreshSeekBar take the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Hands the manager a template playlist through its static setter, then asks it to expand from
     * the resource arrays and save to the JSON file. The spinner starts here; PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("com.ElraRia.Audio119285.PlaylistManager.action.EXPAND", null, appContext,
                Audio119285_PlaylistManager.class);

        // The template carries the same id, source, modes and owner as the list onCreate builds
        // directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119285/playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Must happen before startService, because the manager takes the playlist from this static
        // slot.
        Audio119285_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119285_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119285_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119285_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119285_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119285_playlist.json");
        // Expansion asks for the result to be saved, which is why the expanded handler does not
        // call savePlaylist.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefresh();
    }

    /**
     * The age is a maximum in milliseconds. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.ElraRia.Audio119285.PlaylistManager.action.LOAD", null, Audio119285.this,
                Audio119285_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119285_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The visible playlist goes into the manager's static slot before the save request starts, as
     * in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119285.PlaylistManager.action.SAVE", null, Audio119285.this,
                Audio119285_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119285_playlist.json");
        Audio119285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service plays another list, so this screen reflects
     * only its own list. Playback state, position, now-playing text and errors each update their
     * own parts of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The state name arrives as a string extra and is turned back into the enum.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing resyncs the bar, which restarts the updater and sets the duration,
                    // then shows pause and a steady time label.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Stopped resets the bar and the time, shows play, and blanks the title unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service title and the pause button before any audio
                    // plays, so the control can be used while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                }

                // Rows redraw after every state change, so the now-playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar reference exists.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped and a title is already showing, which keeps the stopped look set by the
                // STATE_CHANGED handler.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear the text while playback is stopped
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // Errors appear in the title slot. A broadcast without a message leaves the title
                // unchanged.
                String errorMessage =
                        intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reacts to the manager: a loaded or expanded list replaces the visible one after being synced
     * with the service, a missing file triggers an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service has no list or holds the same list.
                boolean sameService =
                audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read first and imposed on the loaded list, so they win over
                // whatever the file contained.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio119285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshList, so the adapter shows the service's current
                    // track.
                    syncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved straight back, so the file carries the imposed modes.
                    savePlaylist();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Resyncs the controls with the new list, then restarts the blinker if this
                    // list is paused.
                    refreshSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt through expansion.
                expandPlaylist();
            }
            else if ("com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except there is no save (expansion was started with
                // SAVE_AFTER_EXPANDING set) and the spinner is stopped.
                boolean sameService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio119285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefresh();
            }
            else if (!"com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119285.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here. The status extra is optional, and only
                // ERROR_EXPANDING needs handling.
                String stateName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With a refresh item present the spinner shows at once and progressActive is cleared. Without
     * one progressActive is set, so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefresh() {
        boolean triggerRefresh = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            triggerRefresh = false;
        } // otherwise start once the menu item exists
        progressActive = triggerRefresh;
    }

    /**
     * Clears any spinner and the deferred-start flag, so a later menu build does not show it
     * again.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * True means a refresh is running but its spinner still waits for the menu item. It is saved
     * as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Null until onCreateOptionsMenu keeps a refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list that needs expansion. It selects the load,
     * expand and save path.
     */
    private boolean playlistExpandable;
    /**
     * A pending request to play track 0 once both the list and the service are ready. onCreate
     * clears it.
     */
    private boolean refreshPending;
    private boolean configChanging;
    /**
     * The list shown on screen. When the service already plays an equivalent list, it is replaced
     * by the service's own object, so both share state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Index requested by the launch intent for automatic play, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast (String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon that ends up tinted with the accent by the last
     * filter call.
     */
    private void updateRepeatIcon (RepeatMode repeatMode) {
        ImageView icon =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. Every other mode
     * resets the shuffle drawable and uses the secondary color.
     */
    private void updateShuffleIcon (ShuffleMode shuffleMode) {
        ImageButton icon =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * On connection it takes the service from the binder, marks the binding and resyncs the
     * controls. It then reconciles playlists: an equivalent non-empty service list is adopted, an
     * empty one receives the visible list, and an unrelated one is left alone. A pending auto-play
     * or refresh play follows.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshSeekBar();

            // A paused track of this list restarts the blinking that the paused state shows.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // sync the service playlist with the UI
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is a different playlist falls through, and neither
                // side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // playing this list
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // service playlist is empty, so set it with the UI list
                    audioService.setPlaylist(playlist);
                    // The start position is reset and autoplay disabled, so handing over the list
                    // does not start playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Launch auto-play takes precedence over a refresh play, and both pending flags
                // are consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are set again because the mode fallback can now consult the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. The service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it stores the cache service, selects its current cache file, merges the
     * per-activity cache file into it, and then starts a CacheSyncTask. The task starts only after
     * these two calls, so it works on the cache state they leave behind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119285_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119285.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag so the next onStart binds again, and drops the playlist loader
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * The item whose track info is being fetched. It is saved as GettingTrackInfo across
     * recreation and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;

    private PlaylistLoader playlistLoader;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile so that a value written in a download error callback is visible to isNewUrl on the
     * UI thread.
     */
    volatile String lastBadUrl;

    /**
     * True only for a non-null URI that differs from lastBadUrl.
     */
    private boolean isNewUrl(String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * Used for live streams and failed lookups. It clears the lookup state at once, then posts the
     * dialog work to the handler so it runs on the UI thread.
     */
    private void showTrackInfo (final AudioItem item, final DownloadResult result) {

        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // Removing the progress dialog makes onCreateDialog build a new one for the
                    // next lookup.
                    removeDialog(3);
                    String title, shoutcast;

                    // A null or empty result shows only the item title, with no stream section.
                    if (result != null && result != DownloadResult.empty()) {

                        String newline = System.getProperty("line.separator");
                        title = result.getSongTitle();
                        // Example: for item title Radio and stream song Track X, the title becomes
                        // Radio, a blank line, then Track X.
                        if (title.length() > 0) {
                            title = item.title + newline + newline + title;
                        }
                        else {
                            title = item.title;
                        }
                        // A nonzero status reads as online. Listener counts and bitrate follow on
                        // separate lines.
                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcast += (newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else {
                        // no streaming metadata, so show only the title
                        title = item.title;
                        shoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Only expandable lists react here. An EXPANDED status re-runs expansion, a SAVED status
     * reloads with a 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus expandState =
                    Audio119285_PlaylistManager.readStatus(this);
            if (expandState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Runs before each showDialog, so dialog 2 is refilled from the trackInfo fields every time it
     * opens, and dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections shows its heading, divider and text only when its text
                // is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View headingContainer;

                    headingContainer = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingContainer = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingContainer = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingContainer = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingContainer != null) {
                            headingContainer.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams go through Downloader unless their URI matches lastBadUrl. Other items
            // read tags through AssetInfoTask for bundled assets or RemoteInfoTask for remote
            // files. Each task is stored in metadataTask so the progress dialog can cancel it.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String uri = item.uri;
                        // A live stream is fetched again only when its URI differs from lastBadUrl.
                        // Otherwise the info is shown from an empty result.
                        if (isNewUrl(uri)) {
                            pendingItem = item;
                            // Success goes to showTrackInfo. An error only records the bad URL, so
                            // the progress dialog stays up until the user cancels it.
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // An unreachable server (-1) or a malformed URL (-3) is kept,
                                    // so that stream is not asked again.
                                    if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            Downloader task = new Downloader(listener);
                            metadataTask = task;
                            task.execute(new String[] {uri});
                        }
                        else {
                            // A known bad URL skips the network and shows the title-only info.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The callback fills the dialog fields itself and shows dialog 2 directly
                        // instead of going through showTrackInfo.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Without tags (null) the artist, album and year are cleared.
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. Example: folder music
                                // and uri a.mp3 open music/a.mp3 from the assets.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                            }
                            catch (IOException e) {
                                // A missing asset falls back to title-only info, posted to the
                                // handler like other results.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if( handler != null ) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset items are read from their URI by a remote tag lookup.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // No pending item means nothing to look up, so the progress dialog is removed
                    // and a toast says so.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio119285.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running lookup.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and removes the dialog, so the next
                                // lookup gets a fresh one. With no task running, the cancel only
                                // dismisses the dialog.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progress;
                break;
            default:
                // Ids other than 2 and 3 are left to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this,layout, AdConfig.AdPlacement.CONTENT);
    }
}
