/*
 * Shows one bundled audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService handling downloads and cache state. The playlist is
 * built straight from resource arrays, or loaded or expanded by Audio119294_PlaylistManager and
 * delivered back by local broadcast to PlaylistManagerReceiver, which stores it, hands it to the
 * service and refreshes the list. Playback state returns as local broadcasts to
 * AudioServiceReceiver, and a one-second runnable polls the position while playing. Service
 * bindings and receivers are created in onStart and released in onStop, so most service calls are
 * guarded by null checks. Shuffle and repeat modes are kept in a shared preferences file, and the
 * set-as-sound flow carries pendingAction and pendingPosition across the write-settings and
 * storage permission prompts.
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

public class Audio119294 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One helper shared by every instance; isParentReachable asks it about the "material" parent
     * on each call.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme id has not been resolved yet; onCreate resolves it only while it is still
     * -1, and both share paths pass it to ThemeResolver.getName as the fallback share text.
     */
    int themeId = -1;
    /**
     * Pending permission request: pendingAction holds the action code 1 to 3 and pendingPosition
     * the playlist position. Both are -1 when nothing is pending.
     */
    private int pendingAction = -1;
    private int pendingPosition = -1;
    /**
     * Filled by onToolbarSwatchReady only when it receives a dark swatch other than -1, and used
     * there as the background of the inflated music controls.
     */
    private int toolbarColor;

    /**
     * Sets the track at position as ringtone, notification or alarm sound once
     * WRITE_EXTERNAL_STORAGE is held. action is 1, 2 or 3, the context menu group ids. It doubles
     * as the permission request code, which onRequestPermissionsResult maps back. While a prompt
     * is pending, pendingAction holds the action and pendingPosition the position. Both return to
     * -1 when the flow ends or is declined.
     */
    private void setAsSound(int action, int position) {
        // The pending values are stored before the permission check so the rationale dialog's
        // listeners, onRequestPermissionsResult and onActivityResult can all recover the action
        // and position after the prompt returns.
        pendingAction = action;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports that an explanation
            // should be shown; otherwise the system prompt is requested directly below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The default label sits above BUTTON_NEGATIVE and falls through to it, so
                        // any button other than positive clears the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio119294.this.pendingAction = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pendingAction, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and maps it back
                                // to a ringtone type.
                                ActivityCompat.requestPermissions(Audio119294.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio119294.this.pendingAction);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio119294.this.pendingAction = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // Direct request using action as the request code; the result comes back through
            // onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }
        // With the permission held, action codes map to ringtone types: 1 gives 1, 2 gives 2 and 3
        // gives 4, the values getTypeLabel names as ringtone, notification sound and alarm sound.
        // Any other action falls out of the switch and only clears the pending state.
        switch (action) {
            case 1:
                setAsRingtoneOfType(position, 1);
                break;
            case 2:
                setAsRingtoneOfType(position, 2);
                break;
            case 3:
                setAsRingtoneOfType(position, 4);
                break;
        }
        // Clearing here matters because onActivityResult resumes the flow only while both pending
        // values differ from -1.
        this.pendingAction = -1;
        this.pendingPosition = -1;
    }

    /**
     * The same listener is attached to both buttons and tells them apart by the which argument;
     * dismissing by back or outside touch calls the cancel listener instead, so both are needed to
     * clear pending state on every exit.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Takes a playlist position and a ringtone type (1, 2 or 4). Checks run in order: external
     * storage mounted, a playlist present, a valid item, not a live stream, and for type 1 a
     * device with phone service. Each failure shows a toast and returns. Success hands the item,
     * its folder and the type to SetRingtoneService.
     */
    private void setAsRingtoneOfType(int position, int ringtoneType) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An out-of-range position gives a null item, which is reported with the same
                // toast as a missing item.
                item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (hasPhoneService() || ringtoneType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // These three extra keys form the contract with SetRingtoneService; the
                    // playlist folder is the same value onPrepareDialog prefixes to asset paths.
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when external storage is not mounted; the toast names the requested sound
        // type through getTypeLabel.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the ringtone types 1, 2 and 4 to labels; 3 and every other value throw
     * IllegalArgumentException, so callers must pass the already mapped type, not the action code.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED, so storage mounted
     * read-only does not count as mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Request codes here are the action codes 1 to 3 from setAsSound, mapped again to ringtone
     * types 1, 2 and 4. pendingPosition supplies the track position saved before the prompt.
     * An empty result array, which means an interrupted request, counts as denied. Pending state
     * is cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is read because each request here asks for the single
                // WRITE_EXTERNAL_STORAGE permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingAction = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings uses when it opens the system write-settings
        // screen. The result code is not read; canWriteSettings decides whether the flow resumes.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingAction = -1;
                this.pendingPosition = -1;
            } else if (!(this.pendingAction == -1 || this.pendingPosition == -1)) {
                // Resuming through setAsSound sends the flow on to the storage permission step
                // with the saved action and position.
                setAsSound(this.pendingAction, this.pendingPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes and callers go
     * straight to setAsSound.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action and position, then asks for confirmation; yes opens the system
     * screen and continues in onActivityResult, while no or cancel clears the pending state.
     */
    private void requestWriteSettings(int action, int position) {
        this.pendingAction = action;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    // As in setAsSound, default falls through to the negative branch, so only the
                    // positive button opens the settings screen.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio119294.this.pendingAction = -1;
                        pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI makes the settings screen open on this app's own entry,
                        // and request code 50 routes the return to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        Audio119294.this.startActivityForResult(intent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio119294.this.pendingAction = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * "phone" is the telephony service name. A missing manager counts as having phone service;
     * only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays set after
     * onServiceDisconnected, so most uses check it for null rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service binding is held; onStart binds only when it is false and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started anew each time the cache service connects and cancelled in onStop.
     */
    private AudioCacheUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * Track info dialog state. onSaveInstanceState writes these fields, onCreate restores them,
     * and onPrepareDialog for dialog 2 renders them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; non-null means a fetch is requested or running. It
     * is saved as "GettingTrackInfo" so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * The one stream URL that last failed with a URL or connection error. Written by the download
     * listener, read by isNewUrl and kept across recreation through instance state.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track resources must be expanded by the playlist manager; it chooses between
     * manager loading and a direct build in onCreate, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists or when the refresh action is removed;
     * startRefreshAnimation falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu replays it and
     * instance state preserves it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's list; after onServiceConnected it may be the very object returned by the
     * service's getPlaylist.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The stored preference wins. readShufflePref gives null only when getPrefs does, so the
     * playlist, service and SEQUENTIAL fallbacks, tried in that order, apply only then; a missing
     * key already reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = readShufflePref();
        if (ret == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ret;
    }

    /**
     * Same order as getShuffleMode: stored preference, then the local playlist, then the service,
     * then OFF; a missing key reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = readRepeatPref();
        if (ret == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return ret;
    }

    /**
     * True only when the service is bound and holds the same list as this screen. Broadcast
     * handling, the seek bar and the play/pause toggle all depend on this, so another screen's
     * playback leaves these controls untouched.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is started so onStart does not issue a second bind while one is in flight;
     * onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * shareActionVisible instead decides whether the toolbar share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Created with the activity, so it posts to the main thread's queue; used to run dialog and
     * toast work after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase: the runnable applies the current value and then flips it, so successive ticks
     * alternate visible and invisible.
     */
    private boolean labelVisible = false;
    // Toggles the current time label while playback is paused.
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio119294.this.currentTimeView != null) {
                Audio119294.this.currentTimeView.setVisibility(Audio119294.this.labelVisible ? View.VISIBLE : View.INVISIBLE);
                Audio119294.this.labelVisible = !Audio119294.this.labelVisible;
            }
        }
    });

    private void startBlink() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been found. Forcing VISIBLE matters because stopping
     * during an invisible phase would otherwise leave the time hidden.
     */
    private void stopBlink() {
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily and skips silently when the layout lacks it; setTotalTimeText,
     * setTrackTitle and resetProgress follow the same pattern.
     */
    private void setCurrentTimeText(String title) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(title);
        }
    }

    /**
     * statusText is recorded even when the view is missing; other code compares it with the
     * no_track string and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Zeroes the bar and the current time label together; the total time label is left unchanged.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starting colors used until requestTheme runs; both begin equal, so icons look alike until a
     * theme color is resolved.
     */
    private int playColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Sets playColor from primaryColor, or from the toolbar theme when it is -1. If the theme
     * attribute is missing, playColor keeps its previous value. accentColor blends the toolbar
     * theme with playColor, or equals playColor when there is no theme. Transport buttons, title
     * and times use playColor; shuffle and repeat icons use accentColor.
     */
    private void requestTheme(int primaryColor) {
        // -1 is the sentinel for no color supplied: onCreate passes -1 and onToolbarSwatchReady
        // passes the swatch's primary color.
        if (primaryColor == -1) {
            // resolveResourceId gives 0 when the theme lacks the attribute, and then playColor
            // keeps its earlier value.
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
                this.playColor = primaryColor;
            }
        } else {
            this.playColor = primaryColor;
        }
        // Seeding accentColor with playColor gives it a value when no toolbar theme exists, so
        // shuffle and repeat then match the other controls.
        this.accentColor = this.playColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.playColor);
        }
        // Each lookup is checked for null, so layouts missing any of these views are tolerated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.playColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.playColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.playColor);
        }
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last title text given to setTrackTitle; compared with the no_track string to decide whether
     * a title may be replaced, and saved across recreation.
     */
    private String statusText;

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then reapplies
     * the saved scroll index. When both the list and the service are present, a pending launch
     * track is handled once, and only then is refreshPending considered.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity is passed as the context and as both listener interfaces it
                // implements, so row clicks reach onItemClick and long presses reach
                // onCreateItemContextMenu.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119294));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }
            // Runs on every update, so a reloaded playlist returns to the row recorded by
            // saveScroll.
            restoreScroll();
            if (this.playlist != null && this.audioService != null) {
                // autoPlayTrack comes from the launch intent; whichever of this method or
                // onServiceConnected first sees both the list and the service consumes it.
                if (this.autoPlayTrack >= 0) {
                    boolean listsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Playback starts when the service already has a track, or when it is paused
                    // on a different list; otherwise the request is dropped without playing.
                    if (this.audioService.hasTrack() || (this.audioService.isPaused() && !listsMatch)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // Reset whether or not playback started, so the launch request is never
                    // replayed on a later update.
                    this.autoPlayTrack = -1;
                    this.refreshPending = false;
                } else if (this.refreshPending) {
                    boolean listsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.hasTrack() || (this.audioService.isPaused() && !listsMatch)) {
                        playTrack(0);
                    }
                    this.refreshPending = false;
                }
            }
        }
    }

    /**
     * Preference file for shuffle and repeat modes. It is separate from the activity-private file
     * that getPreferences uses for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored string must be a ShuffleMode constant name; valueOf throws
     * IllegalArgumentException for any other value.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, written by saveScroll; with nothing
     * stored the list scrolls to row 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, which restoreScroll reapplies after the list is rebuilt.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            int top = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully on screen, is stored as
            // 0.
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (this.playlist != null) {
                        // playerState and currentTrack are written with the scroll index but are
                        // not read by this class.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the index is on disk before onPause returns;
                    // its success result is not checked.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Connection for AudioService. On connect it syncs the screen, gives the service this list
     * when it has none, adopts the service's list object when both hold the same list, and then
     * handles a pending launch track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the binder's serviceRef; a null result is tolerated
            // by the null checks that follow, and updateControls handles a null service.
            Audio119294.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio119294.this.serviceBound = true;
            Audio119294.this.updateControls();
            shouldLogProgress();
            if (Audio119294.this.audioService != null && Audio119294.this.isCurrentPlaylistPlaying() && Audio119294.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio119294.this.startBlink();
            }
            if (!(Audio119294.this.playlist == null || Audio119294.this.audioService == null)) {
                Playlist serviceList = Audio119294.this.audioService.getPlaylist();
                // A service with no list or an empty one is given this screen's list, so play and
                // next work before any track is chosen.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio119294.this.audioService.setPlaylist(Audio119294.this.playlist);
                    Audio119294.this.audioService.startPosition = 0;
                    Audio119294.this.audioService.setAutoPlay(isCacheAutoPlayEnabled());
                } else if (Audio119294.this.playlist.isSamePlaylist(serviceList)) {
                    Audio119294.this.playlist = serviceList;
                    Audio119294.this.audioService.startPosition = 0;
                    Audio119294.this.audioService.setAutoPlay(isCacheAutoPlayEnabled());
                    isCacheAutoPlayEnabled();
                    // recyclerView is already set because onCreate runs before onStart starts the
                    // bind.
                    PlaylistAdapter pa = (PlaylistAdapter) Audio119294.this.recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(serviceList);
                    }
                }
                isCacheAutoPlayEnabled();
                // A launch track requested before the service connected is played now and cleared
                // so updateList does not play it again.
                if (Audio119294.this.autoPlayTrack >= 0) {
                    Audio119294.this.playTrack(Audio119294.this.autoPlayTrack);
                    Audio119294.this.autoPlayTrack = -1;
                    Audio119294.this.refreshPending = false;
                } else if (Audio119294.this.refreshPending) {
                    Audio119294.this.playTrack(0);
                    Audio119294.this.refreshPending = false;
                }
            }
            Audio119294.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio119294.this.serviceBound = false;
        }
    };
    /**
     * -1 means no pending launch track; onCreate reads the "AutoPlayTrack" extra only on a fresh
     * start.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets the index on the local list, confirms the row through the adapter, hands the list to
     * the service and sends its play action with TRACK_INDEX. Nothing happens without a row or a
     * service object.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter lookup doubles as the range check: an index without a row gives null and
        // ends the method.
        AudioItem track = pa != null ? (AudioItem) pa.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            // The play action string comes from the service itself, and the intent targets the
            // service's own class.
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // The bind branch is reachable only while a service object exists but is not marked
            // bound, as after onServiceDisconnected; updateControls then runs from
            // onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Connection for AudioCacheService. On connect it selects the cache file, calls
     * mergeAndDeleteCache with this screen's file name and starts a fresh AudioCacheUpdateTask
     * that reconciles row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio119294.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio119294.this.cacheBound = true;
            // Set before the merge so the merge and the update task both work against
            // "audio_cache.dat".
            Audio119294.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio119294.this.audioCacheService.mergeAndDeleteCache("Audio119294_cache.dat");
            isCacheAutoPlayEnabled();
            // The task keeps a reference to this activity and reads its fields from its background
            // thread.
            Audio119294.this.cacheTask = new AudioCacheUpdateTask();
            Audio119294.this.cacheTask.activity = Audio119294.this;
            Audio119294.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Disconnection also drops playlistLoader; cacheBound false lets onStart bind again.
            Audio119294.this.cacheBound = false;
            Audio119294.this.playlistLoader = null;
            isCacheAutoPlayEnabled();
        }
    };

    /**
     * SEQUENTIAL and any unknown mode draw the plain shuffle icon in accentColor; SHUFFLE keeps
     * the current drawable and only switches the tint to playColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = this.accentColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    color = this.playColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on both the local list and the service's list, since they may be separate
     * objects, then updates the icon, stores the mode under PLAYLIST_MODE and shows the message if
     * it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service list is reshuffled only when there is no local list or hasSameOrder reports
        // it differs from the freshly shuffled local order, so a list already in that order keeps
        // it.
        Playlist mPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !mPlaylist.hasSameOrder(this.playlist))) {
                mPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, the key readShufflePref reads, so the mode outlives the
        // activity and outranks the playlist's own mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent; the toolbar indicators pass a message and show a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An active mode is tinted with playColor, ALL_TRACKS with the repeat icon and ONE_TRACK with
     * the repeat-one icon, while OFF and unknown modes use the repeat icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    color = this.accentColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    color = this.playColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    color = this.playColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local list gets its field set; the
     * mode is stored under REPEAT_MODE for readRepeatPref.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so rapid toggles replace the shown text instead of queueing a toast
     * each.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    // Fixed flags; callers often ignore the result.
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Its false result is passed to the service's setAutoPlay in onServiceConnected.
     */
    private static boolean isCacheAutoPlayEnabled() {
        return false;
    }

    /**
     * Handles playback broadcasts from the service; every broadcast is ignored unless this
     * screen's list is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio119294.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or any other string.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and progress returns to zero.
                    case Preparing:
                        if (Audio119294.this.audioService != null) {
                            Audio119294.this.setTrackTitle(Audio119294.this.audioService.getNowPlayingText());
                        }
                        Audio119294.this.updatePlayPauseButtons(true);
                        Audio119294.this.stopBlink();
                        if (Audio119294.this.seekBar != null) {
                            Audio119294.this.seekBar.setProgress(0);
                        }
                        Audio119294.this.setCurrentTimeText("0:00");
                        break;
                    // Clears the title unless it already shows no_track, and shows the play
                    // button.
                    case Stopped:
                        Audio119294.this.resetProgress();
                        Audio119294.this.updatePlayPauseButtons(false);
                        Audio119294.this.stopBlink();
                        if (Audio119294.this.statusText != null && !Audio119294.this.statusText.equals(Audio119294.this.getString(R.string.no_track))) {
                            Audio119294.this.setTrackTitle("");
                        }
                        break;
                    // updateControls reads the duration and position and starts the one-second
                    // progress poll.
                    case Playing:
                        shouldRefreshControls();
                        Audio119294.this.updateControls();
                        Audio119294.this.updatePlayPauseButtons(true);
                        Audio119294.this.stopBlink();
                        break;
                    // Shows the play button and blinks the current time until playback resumes or
                    // stops.
                    case Paused:
                        Audio119294.this.updatePlayPauseButtons(false);
                        Audio119294.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws the rows so they match the new state.
                RecyclerView.Adapter adapter = Audio119294.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and time label to the broadcast position; without a seek bar the
            // update is dropped.
            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio119294.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    Audio119294.this.seekBar.setProgress(position);
                    Audio119294.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                shouldLogProgress();
                return;
            }
            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text becomes empty when the service
                // is stopped and the title shows something other than no_track; otherwise it is
                // shown as sent.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio119294.this.getString(R.string.no_track);
                } else if (!(Audio119294.this.audioService == null || Audio119294.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio119294.this.statusText == null || Audio119294.this.statusText.equals(Audio119294.this.getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                Audio119294.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the body; TRACK_CHANGED is registered in onStart but gets no
            // handling.
            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio119294.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: loaded and expanded lists replace this.playlist,
     * not-loaded starts an expansion, and errors or expansion results stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean playlistChanged;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistChanged is computed before this.playlist is replaced: true when the
                // service exists and has no list or holds the same list as the current one.
                if (Audio119294.this.audioService == null || (Audio119294.this.audioService.getPlaylist() != null && !Audio119294.this.audioService.getPlaylist().isSamePlaylist(Audio119294.this.playlist))) {
                    playlistChanged = false;
                } else {
                    playlistChanged = true;
                }
                repeatMode = Audio119294.this.getRepeatMode();
                shuffleMode = Audio119294.this.getShuffleMode();
                // The manager returns the list through its static current playlist, not through
                // the intent.
                loadedPlaylist = Audio119294_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio119294.this.playlist = loadedPlaylist;
                    Audio119294.this.playlist.repeatMode = repeatMode;
                    Audio119294.this.playlist.shuffleMode = shuffleMode;
                    // Modes taken from preferences are applied before the list reaches the
                    // service, so a reload keeps the user's shuffle and repeat.
                    Audio119294.this.attachPlaylist(Audio119294.this.playlist);
                    Audio119294.this.updateList();
                    Audio119294.this.updateModeIcons();
                    Audio119294.this.savePlaylist();
                    // Only when the service had no list or had this one is the list pushed again
                    // with a zero start position.
                    if (playlistChanged) {
                        Audio119294.this.audioService.setPlaylist(Audio119294.this.playlist);
                        Audio119294.this.audioService.startPosition = 0;
                    }
                    shouldRefreshControls();
                    Audio119294.this.updateControls();
                    shouldLogProgress();
                    if (Audio119294.this.audioService != null && Audio119294.this.isCurrentPlaylistPlaying() && Audio119294.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio119294.this.startBlink();
                    }
                    isCacheAutoPlayEnabled();
                }
                return;
            } else if ("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loadable was found, so the list is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                Audio119294.this.expandPlaylist();
                return;
            } else if ("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since expandPlaylist asks the
                // manager to save after expanding; the spinner stops even when no list arrived.
                if (Audio119294.this.audioService == null || (Audio119294.this.audioService.getPlaylist() != null && !Audio119294.this.audioService.getPlaylist().isSamePlaylist(Audio119294.this.playlist))) {
                    playlistChanged = false;
                } else {
                    playlistChanged = true;
                }
                repeatMode = Audio119294.this.getRepeatMode();
                shuffleMode = Audio119294.this.getShuffleMode();
                loadedPlaylist = Audio119294_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio119294.this.playlist = loadedPlaylist;
                    Audio119294.this.playlist.repeatMode = repeatMode;
                    Audio119294.this.playlist.shuffleMode = shuffleMode;
                    Audio119294.this.attachPlaylist(Audio119294.this.playlist);
                    Audio119294.this.updateList();
                    Audio119294.this.updateModeIcons();
                    if (playlistChanged) {
                        Audio119294.this.audioService.setPlaylist(Audio119294.this.playlist);
                        Audio119294.this.audioService.startPosition = 0;
                    }
                    isCacheAutoPlayEnabled();
                }
                Audio119294.this.stopRefreshAnimation();
                return;
            } else if (!"com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // An ERROR with status ERROR_EXPANDING stops the spinner; other statuses and a
                // missing status are ignored, and PLAYLIST_SAVED needs no handling.
                if ("com.ElraRia.Audio119294.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        switch (PlaylistStatus.valueOf(statusStr)) {
                            case ERROR_EXPANDING:
                                Audio119294.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping its current item. The receiver assigns
     * this.playlist before calling here, so the matches test compares the service's list with the
     * new list itself; a service playing a different list is left untouched.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                if (!current.matches((Object) this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only if the new list's item there is
                    // still the one the service is playing. Otherwise the playing item is looked up
                    // in the new list, first by item and then by URL. A result of -1 (not found, or
                    // nothing playing) leaves the new list's index unchanged, because isValidIndex
                    // rejects it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem ai = this.audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // With no list in the service, the new list is handed over with its own index
            // unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Publishes a list built from the builder settings alone as the manager's current playlist,
     * then starts the manager's EXPAND action with the four resource arrays; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119294_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // The same id as the direct build in onCreate, so lists from either path carry one
        // identity.
        playlistBuilder.id = "Audio119294/playlist_32";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The manager fills this published list from the resource arrays named in the extras
        // below.
        Audio119294_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119294_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119294_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119294_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119294_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119294_playlist.json");
        // The manager saves the expanded list to the JSON file, which is why the PLAYLIST_EXPANDED
        // handler does not save again.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts the manager's LOAD action for the JSON file with the given maximum age; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long expirationInMilliseconds) {
        Intent intent = new Intent("com.ElraRia.Audio119294.PlaylistManager.action.LOAD", null, this, Audio119294_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119294_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);
        startService(intent);
    }

    /**
     * Publishes this.playlist as the manager's current playlist and starts its SAVE action for the
     * same JSON file used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119294.PlaylistManager.action.SAVE", null, this, Audio119294_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119294_playlist.json");
        Audio119294_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action code and the item id the row position, and
     * onContextItemSelected reads both. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem ai = this.playlist.getItem(position);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    // Group 6 opens the track info dialog and is added only when the row has an
                    // item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only with phone service, matching the check in
                // setAsRingtoneOfType.
                if (this.ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when selected is true and this screen's
     * list is playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean selected) {
        boolean show = true;
        if (!selected || !isCurrentPlaylistPlaying()) {
            show = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the transport and indicator buttons; play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (this.audioService != null) {
                    // Pressing play hands this screen's list to the service, so it takes over
                    // playback from any other list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                // With this list in the service, the service moves tracks; otherwise only the
                // local index moves and the rows redraw, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Polls the service's position once a second while it plays and reschedules itself; the first
     * tick after playback stops ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Audio119294.this.audioService != null) {
                if (Audio119294.this.seekBar != null) {
                    position = Audio119294.this.audioService.getPosition();
                    // A position of -1 shows "0:00"; SeekBar clamps the -1 progress to its
                    // minimum.
                    if (position != -1) {
                        Audio119294.this.seekBar.setProgress(position);
                        Audio119294.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio119294.this.seekBar.setProgress(position);
                        Audio119294.this.setCurrentTimeText("0:00");
                    }
                    if (Audio119294.this.audioService.isPlaying()) {
                        Audio119294.this.seekBar.postDelayed(Audio119294.this.progressRunnable, 1000);
                    }
                    return;
                }
                shouldLogProgress();
            }
        }
    };

    /**
     * Syncs the bar, times, title and buttons with the service. The seek bar is looked up again on
     * each call because onStop clears it.
     */
    private void updateControls() {
        String time;
        int position;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or with the service on another list, the controls reset to an idle
            // state with the no_track title and the rows redraw.
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // From here the service is known to hold this list.
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is shown or it reads no_track, so an error
                // or status message already on screen stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                position = this.audioService.getDuration();
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);
                // Starts the one-second poll only while playing; a paused track shows its last
                // position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is attached on each call; only user drags seek, and only when this
            // list is the one playing, while the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio119294.this.audioService != null) {
                        if (Audio119294.this.isCurrentPlaylistPlaying()) {
                            Audio119294.this.audioService.seekTo(progress);
                        }
                        Audio119294.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts a ProgressBar into the refresh action; before the menu exists it sets progressPending
     * so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean deferAnimation = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            deferAnimation = false;
        }
        this.progressPending = deferAnimation;
    }

    /**
     * Clears progressPending too, so a recreated menu does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Saves the track info state, the bad URL, the refresh flags and the title; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Keeping the failed stream URL stops a recreated activity from fetching it again.
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119294_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        // Cleared so late callbacks see no service after destruction.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the menu and keeps or removes the share and refresh items as the flags say,
     * replaying a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its share icon.
        if (this.shareActionVisible) {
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
        // refreshMenuItem is captured only when the refresh action is kept; otherwise it is set to
        // null so startRefreshAnimation defers again.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the loading dialog, and
     * preparing it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section, artist, album, year, stream status and description, shows its
            // heading, divider and text together only when its value is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View setHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View setLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView setTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.VISIBLE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.VISIBLE);
                    }
                    if (setTextView != null) {
                        setTextView.setText(this.trackInfoArtist);
                        setTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.GONE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.GONE);
                    }
                    if (setTextView != null) {
                        setTextView.setVisibility(View.GONE);
                    }
                }
                setHeading = this.trackInfoView.findViewById(R.id.album_heading);
                setLine = this.trackInfoView.findViewById(R.id.album_line);
                setTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.VISIBLE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.VISIBLE);
                    }
                    if (setTextView != null) {
                        setTextView.setText(this.trackInfoAlbum);
                        setTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.GONE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.GONE);
                    }
                    if (setTextView != null) {
                        setTextView.setVisibility(View.GONE);
                    }
                }
                setHeading = this.trackInfoView.findViewById(R.id.year_heading);
                setLine = this.trackInfoView.findViewById(R.id.year_line);
                setTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.VISIBLE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.VISIBLE);
                    }
                    if (setTextView != null) {
                        setTextView.setText(this.trackInfoYear);
                        setTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.GONE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.GONE);
                    }
                    if (setTextView != null) {
                        setTextView.setVisibility(View.GONE);
                    }
                }
                setHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                setLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                setTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.VISIBLE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.VISIBLE);
                    }
                    if (setTextView != null) {
                        setTextView.setText(this.trackInfoShoutcast);
                        setTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.GONE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.GONE);
                    }
                    if (setTextView != null) {
                        setTextView.setVisibility(View.GONE);
                    }
                }
                setHeading = this.trackInfoView.findViewById(R.id.description_heading);
                setLine = this.trackInfoView.findViewById(R.id.description_line);
                setTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (setHeading != null) {
                        setHeading.setVisibility(View.VISIBLE);
                    }
                    if (setLine != null) {
                        setLine.setVisibility(View.VISIBLE);
                    }
                    if (setTextView != null) {
                        setTextView.setText(this.trackInfoDescription);
                        setTextView.setVisibility(View.VISIBLE);
                        // Scroll restoring happens only in this description branch, and it is
                        // posted because the dialog has not been laid out yet when prepare runs.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio119294.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (setHeading != null) {
                    setHeading.setVisibility(View.GONE);
                }
                if (setLine != null) {
                    setLine.setVisibility(View.GONE);
                }
                if (setTextView != null) {
                    setTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // This runs every time dialog 3 is shown, including after recreation, so a pendingItem
            // restored in onCreate starts its fetch again.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch their stream information with Downloader; other items read
                // tags from an asset or a remote file.
                if (item.type.isLiveStream()) {
                    // A stream URL remembered in lastBadUrl is not fetched again; the dialog
                    // shows the item's own details instead.
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        // A successful download shows the details; on error nothing is shown here.
                        Downloader.DownloadListener taskListener = new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(DownloadResult info) {
                                Audio119294.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                    Audio119294.this.lastBadUrl = url;
                                }
                            }
                        };
                        Downloader downloader = new Downloader(taskListener);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    // A remembered bad URL skips the request and shows only the item's own title
                    // and description.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and remote paths; it closes the loading dialog, fills the
                // fields from the tags and shows dialog 2.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // Without tags (null) the artist, album and year are cleared.
                        Audio119294.this.infoTask = null;
                        Audio119294.this.pendingItem = null;
                        Audio119294.this.removeDialog(3);
                        Audio119294.this.trackInfoTitle = item.title;
                        Audio119294.this.trackInfoArtist = info != null ? info.artist : "";
                        Audio119294.this.trackInfoAlbum = info != null ? info.album : "";
                        Audio119294.this.trackInfoYear = info != null ? info.year : "";
                        Audio119294.this.trackInfoShoutcast = "";
                        Audio119294.this.trackInfoDescription = item.description;
                        Audio119294.this.trackInfoScrollY = 0;
                        Audio119294.this.showingTrackInfo = true;
                        Audio119294.this.showDialog(2);
                    }
                };
                // Asset items are read through a descriptor opened from the app's assets; others
                // go to RemoteInfoTask with their URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder + "/" + url, so folder "audio" and url "01.mp3"
                        // give "audio/01.mp3". A null or empty folder, or a playlist still
                        // loading, uses url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio119294.this.showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to load, for example after a restore with none saved, the loading
            // dialog is removed and a toast shown. This is posted so it runs after
            // onPrepareDialog returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio119294.this.removeDialog(3);
                        Toast.makeText(Audio119294.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read later;
     * dialog 3 is an indeterminate ProgressDialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    // Any way of closing the details clears showingTrackInfo, so a recreated
                    // activity does not reopen them.
                    Audio119294.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio119294.this.showingTrackInfo = false;
                }
            }).create();
        } else if (id != 3) {
            return super.onCreateDialog(id);
        } else {
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling while a fetch runs stops the task and removes the dialog so the
                    // next showDialog(3) builds it fresh.
                    if (Audio119294.this.infoTask != null) {
                        Audio119294.this.infoTask.cancel(true);
                        Audio119294.this.infoTask = null;
                        Audio119294.this.pendingItem = null;
                        Audio119294.this.removeDialog(3);
                    }
                }
            });
            return loadingDialog;
        }
    }

    /**
     * Fills the dialog fields for a stream; a null result or the empty() instance leaves only the
     * title, an empty status and the description.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String status;
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, item title "Radio" and song "Tune" give "Radio", a blank line,
            // then "Tune"; otherwise only the item title is used.
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // The status lines give online or offline from a non-zero status, then current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            status = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        // Stream results carry no tags, so artist, album and year are cleared.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears fetch state at once and posts the dialog switch to the handler, so it runs on the
     * main thread whichever thread called the listener.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult dr) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio119294.this.removeDialog(3);
                    Audio119294.this.fillTrackInfo(item, dr);
                    Audio119294.this.trackInfoScrollY = 0;
                    Audio119294.this.showingTrackInfo = true;
                    Audio119294.this.showDialog(2);
                    Audio119294.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text. Title "Song" with artist "A", no album and year "1999" gives "Song (A,
     * 1999)"; a remote item then adds a space and its URI, and the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String subject = "";
        if (item != null) {
            subject = item.title;
            if (subject != null && subject.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Present parts are joined with ", " in artist, album, year order; with none
                // present the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = subject + " (";
                    if (hasArtist) {
                        extra += item.artist;
                        if (hasAlbum) {
                            extra += ", " + item.album;
                        }
                        if (hasYear) {
                            extra += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        extra += item.album;
                        if (hasYear) {
                            extra += ", " + item.year;
                        }
                    } else if (hasYear) {
                        extra += item.year;
                    }
                    subject = extra + ")";
                }
                if (item.isRemote()) {
                    if (subject.length() > 0) {
                        subject = subject + " ";
                    }
                    subject = subject + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the URI alone is used, without tag details; with neither, the
                // subject is empty.
                subject = item.uri;
            } else {
                subject = "";
            }
        }
        return getString(R.string.listening_to, new Object[]{subject});
    }

    /**
     * False for a null URL and for the single URL remembered in lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Needs the bound cache service; checks the file at the path getItemPath returns for the name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 set sounds after
     * the permission steps, 4 shares, 6 shows info, and 11 to 19 are playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // -1 is passed to super for menu items not built with a row position.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    // With write-settings access the flow continues at once; without it
                    // requestWriteSettings asks and resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(1, track);
                        break;
                    }
                    requestWriteSettings(1, track);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, track);
                        break;
                    }
                    requestWriteSettings(2, track);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, track);
                        break;
                    }
                    requestWriteSettings(3, track);
                }
                break;
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(track);
                        if (shareItem != null) {
                            String description = describeItem(shareItem);
                            // The theme name is the fallback when the description text is empty.
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, new Object[]{ThemeResolver.getName(this, this.themeId)}) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                break;
            }
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(track);
                    if (infoItem != null) {
                        // Setting pendingItem before showDialog matters because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        this.pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-live item: builds a PendingIntent that
            // later starts the service's play action on this row and list.
            case 11: {
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(track);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // ones with equal intents and equal codes would be merged and keep stale
                        // extras.
                        int streamId = IdGenerator.next();
                        Playlist listTypes = this.playlist;
                        String listTitle = playItem.title;
                        Intent intent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ElraRia.extra.TRACK_INDEX", track);
                        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (listTypes != null) {
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", listTypes.id);
                        }
                        intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119294_PlaylistManager.getPrefix());
                        if (listTitle != null && !listTitle.isEmpty()) {
                            intent.putExtra("com.ElraRia.extra.TITLE", listTitle);
                        }
                        // The nested PendingIntent lets the service reload this list from its JSON
                        // file when it fires.
                        Intent playlistIntent = Audio119294_PlaylistManager.createLoadIntent(this, "Audio119294_playlist.json");
                        intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, streamId, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the request goes straight to it;
                            // otherwise a DOWNLOAD intent starts it with AUTOPLAY true and the
                            // play PendingIntent attached.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(playItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download without playback, by direct call when bound or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(track);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(track);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Both group ids play the row just as a tap on it does.
            case 14:
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this list is in the service and the row is valid; the
            // row itself is not sent, so the service's current track is paused or stopped.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(track)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(track)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Sets the row's position back to zero, seeking the service when this list is playing,
            // and records zero in the cache when the cache service is bound; the rows redraw only
            // if one of those happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    int result = 0;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(track)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getUri(track), 0);
                        }
                        result = 1;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getUri(track), 0);
                        result = 1;
                    }
                    if (result != 0) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(track);
                    if (deleteItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to super; every handled group returns true even when its action
            // was skipped.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the options menu; items that set processed return true, others go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean processed = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Saves the scroll row first, so restoreScroll can return to it after the expanded
            // list arrives.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Repeat items act only with a list loaded; otherwise they fall through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // With a track in the service, the text uses its now-playing title plus the URI
                // for remote items; otherwise it describes the list's current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + ai.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(this.playlist.getCurrentItem());
                }
                // Falls back to the theme name when nothing could be described.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, new Object[]{ThemeResolver.getName(this, themeId)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(intent);
                processed = true;
                break;
            // Shuffle items do not set processed, so super sees them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        return processed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu items that match the current modes; any repeat mode other than ALL_TRACKS
     * and ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int repeatMenuId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
                MenuItem modeItem;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = repeatMenu.findItem(repeatMenuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the "material" parent can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * primaryDark -1 means no dark color, so the controls keep their background; primary is passed
     * on to requestTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {
        if (primaryDark != -1) {
            this.toolbarColor = primaryDark;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        requestTheme(primary);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores dialog and menu state,
     * then picks the playlist source: wait for a manager already loading, load an expandable list,
     * or build from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119294_activity_title);
        // The controls come from a stub, so the button lookups below succeed only after it is
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            // When inflation gives no view, the stub is hidden and the null-checked lookups below
            // skip the missing buttons.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        // The list is set up here, before onStart binds, so service callbacks can use
        // recyclerView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

        // True while track info is shown or being fetched.
        boolean isNormalInit;
        if (savedInstanceState != null) {
            isNormalInit = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isNormalInit;
            // The failed stream URL is restored so a reopened info dialog does not retry it.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means dialog 3 was fetching; showing it again starts the fetch in
            // onPrepareDialog.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isNormalInit = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the service.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isNormalInit = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so rotation does not replay autoplay.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create, so only the launch track can trigger automatic playback.
        this.refreshPending = false;
        // While the manager is already loading, its broadcast delivers the list, so no new load
        // starts; the expandable flags are computed only on a fresh start.
        if (Audio119294_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119294_track_types, R.array.Audio119294_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the spinner until PLAYLIST_EXPANDED or an ERROR stops
            // it.
            if (Audio119294_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119294_track_types, R.array.Audio119294_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long longerThanADay = 0;
                // 86400000 ms is one day; it is passed only when no track info is restored,
                // otherwise 0 is passed.
                if (!this.showingTrackInfo && !isNormalInit) {
                    longerThanADay = 86400000L;
                }
                refreshPlaylist(longerThanADay);
            } else {
                // Non-expandable tracks are built straight from the resource arrays with stored
                // modes and this screen as owner.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio119294/playlist_32";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio119294_track_files, R.array.Audio119294_track_titles, R.array.Audio119294_track_descriptions, R.array.Audio119294_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                updateList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
        // "window" is the window service; the display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies swatch colors.
        requestTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each, so every start
     * cycle rebinds and re-registers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action and player type 0; bindRequested blocks a second bind
        // before the connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the audio service, the cache bind has no in-flight guard.
        if (!this.cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null check registers each receiver once per start cycle; onStop sets them back to
        // null.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            // An intent with no categories still matches, since only the intent's own categories
            // must appear in the filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ElraRia.Audio119294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ElraRia.Audio119294.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Shows the idle state until the service connects, then onServiceConnected refreshes
        // again.
        updateControls();
    }

    /**
     * Only for expandable lists: a manager status of EXPANDED expands again, SAVED reloads with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row is saved on every pause so restoreScroll can reapply it after rotation or
        // return.
        saveScroll();
        this.configChanging = false;
    }

    /**
     * Saves the expandable list, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops cached views, stopping the blink and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves do not overlap.
        if (this.playlistExpandable && !Audio119294_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Resetting both flags lets onStart bind again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar are dropped; updateControls and setTrackTitle look them up
        // again.
        this.titleView = null;
        this.seekBar = null;
        if (this.blinkRunner != null) {
            this.blinkRunner.stop();
        }
        // Also clears progressPending, so the next menu does not replay the spinner.
        stopRefreshAnimation();
    }

    /**
     * Reconciles each row's cache state with files on disk and with the service's playback off the
     * main thread, then redraws the rows if anything changed.
     */
    final class AudioCacheUpdateTask extends AsyncTask<Object, Object, Object> {
        Audio119294 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Queued downloads are resumed only when NetworkState allows downloading.
                boolean mobileAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // pinnedServiceRunning means the service holds this screen's list.
                    boolean pinnedServiceRunning = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentAudioItem = pinnedServiceRunning ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Each pass checks isCancelled, so onStop's cancel ends the loop early.
                    for (int m = 0; m < count && !isCancelled(); m++) {
                        AudioItem audioItem = currentPlaylist.getItem(m);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            boolean isForeground = audioItem.matches(currentAudioItem);
                            if (this.activity.audioCacheService.isItemDownloaded(mediaUrl)) {
                                CacheItem item = this.activity.audioCacheService.getItem(mediaUrl);
                                // A flagged item keeps its flag only with its file present;
                                // otherwise the flag is cleared.
                                if (item.cached) {
                                    if (!this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setItemCached(mediaUrl, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item whose file exists gets its cached flag;
                                    // one whose file is gone goes back to NONE.
                                    if (this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setItemCached(mediaUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = item.state;
                                // The state read here is taken from the item fetched before the
                                // updates above.
                                if (mobileAvailable && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!pinnedServiceRunning || !isForeground)) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item on this list is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item on this list takes STREAMING, PLAYING or PAUSED
                            // from the service on every pass.
                            if (pinnedServiceRunning && isForeground) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked; rows needing no change skip
                    // the changed flag through continue.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i1 = 0; i1 < count && !isCancelled(); i1++) {
                        AudioItem autoCacheItem = currentPlaylist.getItem(i1);
                        if (autoCacheItem != null) {
                            String mediaUrl = autoCacheItem.uri;
                            if (this.activity.audioCacheService.isItemDownloaded(mediaUrl)) {
                                CacheItem item = this.activity.audioCacheService.getItem(mediaUrl);
                                if (item.cached) {
                                    if (this.activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemCached(mediaUrl, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.audioCacheService.setItemCached(mediaUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // changed is returned boxed as a Boolean; rows redraw only when something changed and
            // the task was not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheAutoPlayEnabled();
        }
    }
}
