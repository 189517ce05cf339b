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

public class Audio119309 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;

  /**
   * -1 until onCreate resolves the theme.
   */
  int themeId = -1;
  /**
   * Set by onToolbarSwatchReady only when a real swatch arrives (an rgb other than -1), and then
   * painted as the background of the music controls bar.
   */
  private int toolbarColor;

  /**
   * Created in onCreate and never cleared. playTrack, updatePlaybackUi, onClick and the receivers
   * call getAdapter on it without a null check, so they rely on onCreate having run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Filled from the binder in playerConnection and cleared only in onDestroy, so it can still
   * point at the service after onStop has unbound. Every use checks it for null first.
   */
  private AudioService audioService;
  /**
   * serviceBound says the connection is live. bindingRequested says a bindService call has been
   * made, so onStart and playTrack don't issue a second bind while the first is still connecting.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  /**
   * startProgressWhenReady remembers a refresh spinner asked for before the menu existed.
   * needRefreshAction keeps the Refresh item in the menu. playlistExpandable marks a playlist that
   * comes from the playlist manager and is saved on stop. pendingAutoPlay asks for track 0 once
   * the service and the playlist are both ready. retainingInstance is set in
   * onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean startProgressWhenReady, needRefreshAction,
      playlistExpandable, pendingAutoPlay, retainingInstance;
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing. Several paths
   * compare it with the no_track string to decide whether a new title may replace it, and it is
   * restored from the saved state.
   */
  private String statusText;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, trackTitleView;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and onStop
   * unregisters it and sets the field back to null, so a non-null field means the receiver is
   * registered.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * The activity's own reference to the playlist. After onServiceConnected or a manager broadcast
   * it can be the same object the service plays from, so changes made here can reach the service.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  /**
   * 1 is ringtone, 2 is notification sound and 3 is alarm, matching the context menu group ids and
   * the permission request codes; -1 means nothing is pending. Both values survive the confirm
   * dialog, the permission prompt and the write-settings screen, and the outcomes shown in this
   * class reset them to -1.
   */
  private int pendingRequestCode = -1, pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so rapid taps on the shuffle or repeat indicators replace the
   * text on screen instead of queueing more toasts.
   */
  private Toast toast = null;

  /**
   * updatePlayPauseButtons keeps exactly one of these two visible.
   */
  private ImageButton playButton, pauseButton;
  /**
   * Starting colours only; applyToolbarColors overwrites both from the toolbar swatch or the
   * toolbar theme.
   */
  private int activeIconColor = 0xDFFFFFFF, inactiveIconColor = 0xDFFFFFFF;

  /**
   * Flipped on every blinker tick, so the current-time view alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;

  // Blinks the current track time while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Before the time view has been looked up, a tick does nothing and leaves the phase
      // unchanged.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * State of the track info dialog. showingTrackInfo is true while dialog 2 is up, and the
   * trackInfo strings and scroll offset are what onPrepareDialog puts into it. All of them are
   * saved in onSaveInstanceState and read back in onCreate, so the dialog shows the same content
   * after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 shows. It is saved under
   * GettingTrackInfo, and when restored it makes onCreate accept a saved playlist file of any age.
   */
  AudioItem pendingInfoItem;
  /**
   * The running fetch for the info dialog. It is cancelled when the progress dialog is cancelled
   * and in onDestroy, and set to null by each completion path.
   */
  TrackInfoTask infoTask;
  /**
   * Compared by isNewUrl, and carried through the saved instance state.
   */
  volatile String lastBadUrl;

  /**
   * cacheTask is started each time the cache service connects and cancelled in onStop.
   * cacheService is the bound cache service, and cacheServiceBound tracks that binding for onStart
   * and onStop.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;

  /**
   * Switches for the context menu entries and the Share action. Nothing in the class changes them,
   * and every related path checks them.
   */
  private boolean ringtoneMenuEnabled = true,
      notificationMenuEnabled = true,
      alarmMenuEnabled = true,
      shareMenuEnabled = true,
      shareActionEnabled = true;

  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * One checker shared by all instances of the activity.
   */
  private static AndromoActivity.ParentChecker parentLookup =
      new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentLookup.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio119309_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Only MEDIA_MOUNTED counts. Storage mounted read-only or absent returns false, and
   * startSetRingtone then refuses with a toast.
   */
  private static boolean isExternalStorageMounted() {
    String extStorageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(extStorageState);
  }

  /**
   * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts as a
   * device without telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // Below API 23 (M) the check is true without asking. From M on, Settings.System.canWrite
    // decides.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
  }

  /**
   * The checks run in this order: external storage mounted, playlist present, index valid, item
   * not a live stream, and telephony present when the type is a ringtone. Each failure shows its
   * own long toast. When all pass, the item, the playlist folder and the type go to
   * SetRingtoneService, and the service's outcome is broadcast to SetRingtoneReceiver.
   */
  private void startSetRingtone(final int trackIndex, final int type) {
    if (isExternalStorageMounted()) {
      Playlist p = playlist;
      if (p != null) {
        // An out-of-range index gives a null item and the could-not-get-selected-item toast, not
        // an exception.
        AudioItem ai = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
        if (ai != null) {
          if (ai.type.isLiveStream()) { // Not streams
            Toast.makeText(
                Audio119309.this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // A ringtone can't be set on a device without telephony
            Toast.makeText(Audio119309.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", ai);
            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", p.folder);
            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(Audio119309.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio119309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio119309.this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Stores the pending action, then asks for confirmation. Yes opens the system write-settings
   * screen for this package with request code 50, and onActivityResult resumes from the stored
   * values. No, or cancelling the dialog, drops them.
   */
  private void requestWriteSettingsAndRetry(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The package URI opens the settings screen on this app's own entry.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ElraRia"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * The request code doubles as the storage-permission request code, so onRequestPermissionsResult
   * can map it back to a sound type; for example 2 becomes TYPE_NOTIFICATION. With the permission
   * already granted it dispatches at once. Otherwise it shows a rationale dialog when the platform
   * suggests one, or asks straight away.
   */
  private void setAsSoundWithPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    int permission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode was set at the top of the method to the same value as
                    // requestCode.
                    ActivityCompat.requestPermissions(
                        Audio119309.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // A code other than 1 to 3 starts nothing but still clears the pending values.
      switch (requestCode) {
        case 1:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
        case 2:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Before the menu exists there is no item, so only the flag is set, and onCreateOptionsMenu
   * starts the spinner once it finds the Refresh item. The spinner replaces the item's icon as its
   * action view.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The flag is cleared even without a menu item, so a menu created later won't start a spinner
   * that is no longer wanted.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * The time view is made visible again after stopping, because the last tick may have left it
   * hidden.
   */
  private void stopBlinking() {
    // Stop the blinker
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      // Restore the time view in case it was left hidden
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service once a second while it plays. Each run copies the position into the seek bar
   * and the time text, and posts itself again only if the service still reports playing, so
   * polling ends by itself after a pause or stop. A position of -1 means unknown: the bar receives
   * it, ProgressBar clamps it to 0, and the time shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int canSeekUpTo = audioService.getPosition(), seekTo = canSeekUpTo;

          if (canSeekUpTo != -1) {
            seekBar.setProgress(seekTo);
            setCurrentTimeText(TimeFormatter.format(seekTo));
          } else {
            seekBar.setProgress(canSeekUpTo);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Post this again later
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * The view is looked up lazily and cached. Like the other text helpers, it does nothing when the
   * layout lacks the view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText is recorded before the view is touched, so the text is kept even when no title view
   * exists. playTrack and onStop reset trackTitleView to null, and it is looked up again here.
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
   * Returns the bar and the time text to zero. The seek bar is looked up again if onStop had
   * cleared it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * A swatchRgb of -1 means no toolbar swatch, so the toolbar theme's primary text colour is used
   * instead. If that theme attribute does not resolve, activeIconColor keeps its previous value.
   * The inactive colour is the theme's secondary text colour derived from the active one, or the
   * active colour itself without a theme. Controls and time texts take the active colour; the
   * shuffle and repeat indicators start with the inactive colour until their update methods
   * recolour them.
   */
  private void applyToolbarColors(int swatchRgb) {
    if (swatchRgb == -1) {
      // Since swatch couldn't be found, consult the "fallback" menu style for a color
      int menuStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (menuStyle != 0) {
        swatchRgb = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, menuStyle));
        activeIconColor = swatchRgb;
      }
    } else {
      activeIconColor = swatchRgb;
    }

    inactiveIconColor = activeIconColor;

    int menuStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (menuStyle != 0) {
      inactiveIconColor = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.getThemedContext(this, menuStyle), activeIconColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeIconColor);
    }

    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(activeIconColor);
    }

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeIconColor);
    }
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the URI
   * for remote items. For example, title "Song", artist "A", no album and year "2000" give "Song
   * (A, 2000)", and a remote item adds a space and its URI. With no title the URI alone is used,
   * and a null item gives an empty string. The result is always passed through the listening_to
   * format.
   */
  private String buildNowPlayingText(AudioItem ai) {
    String nowPlayingText = "";

    if (ai != null) {
      String title = ai.title;

      if (title != null && title.length() > 0) {
        final String artist = ai.artist,
            album = ai.album,
            year = ai.year;

        final boolean haveArtist = (artist != null && artist.length() > 0),
            haveAlbum = (album != null && album.length() > 0),
            haveYear = (year != null && year.length() > 0);

        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += (", " + album);
              if (haveYear) {
                title += (", " + year);
              }
            } else if (haveYear) {
              title += (", " + year);
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += (", " + year);
            }
          } else if (haveYear) {
            title += year;
          }

          title += ")";
        }

        if (ai.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += ai.uri;
        }
        nowPlayingText = title;
      } else {
        String uri = ai.uri;

        if (uri != null && uri.length() > 0) {
          nowPlayingText = ai.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Has two outcomes. With no service, or a service holding another playlist, every control
   * returns to idle (bar disabled, times 0:00, no_track title, blinking off) and the list redraws.
   * Otherwise the bar is enabled. If the service has a track, the bar gets its duration as max,
   * the current position and the total time, and the one-second poll starts while playing. The
   * seek bar is looked up afresh on each call because onStop clears it.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only while it is unset or still reads no_track, so text already
        // shown from a broadcast, such as an error message, is not overwritten here.
        if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // As in progressUpdater, -1 means the position is unknown and the bar falls back to 0.
        int canSeekUpTo = audioService.getPosition(), seekTo = canSeekUpTo;

        if (canSeekUpTo != -1) {
          seekBar.setProgress(seekTo);
          setCurrentTimeText(TimeFormatter.format(seekTo));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        final int duration = audioService.getDuration();
        setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // Set the seek behavior
      {
        // Only drags by the user seek, and only while this playlist is the service's; the time
        // text follows the thumb either way. setProgress calls from the poller and the receivers
        // arrive with fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // User-requested scrubbing
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * A true argument is honoured only while the service holds this activity's playlist, so playback
   * of any other playlist never shows a pause button here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    if (playing && isCurrentPlaylistPlaying()) {
      playing = true;
    } else {
      playing = false;
    }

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
   * True only with the cache service bound, a non-empty file name, and a file present at the path
   * the cache service gives for that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Asks the playlist manager to read the saved JSON playlist, passing the caller's age limit in
   * milliseconds; onCreate passes 0 when any age should do. The answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent i = new Intent("com.ElraRia.Audio119309.PlaylistManager.action.LOAD",
        null, this, Audio119309_PlaylistManager.class);
    i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
        "Audio119309_playlist.json");
    i.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  /**
   * The playlist travels through the manager's static current-playlist slot, not the intent, so it
   * must be set before the service is started.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.ElraRia.Audio119309.PlaylistManager.action.SAVE",
        null, this, Audio119309_PlaylistManager.class);
    i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
        "Audio119309_playlist.json");
    Audio119309_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  /**
   * Rebuilds the playlist from the track resource arrays. The manager receives a specimen
   * playlist, carrying the id, source, modes and owner class set here, through its static slot,
   * and receives the resource ids through the intent, with saving requested after expansion. The
   * refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {
    Intent i = new Intent("com.ElraRia.Audio119309.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio119309_PlaylistManager.class);

    // Give the playlist manager a specimen playlist carrying the current settings
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The same id that onCreate gives the playlist it builds from resources.
    expander.id = "Audio119309/playlist_48";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = resolveShuffleMode();
    expander.repeatMode = resolveRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio119309_PlaylistManager.setCurrentPlaylist(expander.build());

    i.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio119309_track_files);
    i.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio119309_track_titles);
    i.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio119309_track_descriptions);
    i.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio119309_track_types);
    i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
        "Audio119309_playlist.json");
    i.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(i);
    startRefreshAnimation();
  }

  /**
   * Attaches an adapter on first use and otherwise swaps in the current playlist, then scrolls to
   * the saved position. When both the playlist and the service exist, a requested autoPlayTrack,
   * or failing that pendingAutoPlay for track 0, starts only if the service is stopped, or paused
   * on another playlist, so a playing session is left alone. autoPlayTrack is one-shot: a request
   * for track 2 made while the service is paused on this same playlist just resets it to -1.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio119309));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      // We are restoring the playlist from earlier. See if we're supposed
      // to do something with it, such as start playback.
      if (autoPlayTrack >= 0) {
        final boolean playlistIsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !playlistIsAudioService)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        final boolean playlistIsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !playlistIsAudioService)) {
          playTrack(0);
        }
      } else {
        // With nothing requested the method ends here and leaves pendingAutoPlay untouched.
        return;
      }

      pendingAutoPlay = false;
    }
  }

  /**
   * Reads the index that saveListPosition stored in the activity's private preferences, defaulting
   * to the top of the list.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition gives -1,
   * for example on an empty list. It also stores the playlist's playback state and current index.
   * commit writes synchronously, so the values are stored before onPause or expandPlaylist
   * continues.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (visibleItemIndex == -1) {
        visibleItemIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", visibleItemIndex);

          // Also store the player activity state in preferences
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
   * Moves the playlist cursor to trackIndex and reads the item through the adapter. Only when both
   * the item and the service exist does it hand the playlist to the service, with startPosition 0
   * and auto-play off, and send the play action with the index. With no service the cursor still
   * moves but nothing plays.
   */
  private void playTrack(int trackIndex) {
    PlaylistAdapter adapter;
    AudioItem ai = null;

    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    adapter = (PlaylistAdapter) recyclerView.getAdapter();
    ai = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (ai != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent i = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        i.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);

        startService(i);
        // Forces setTrackTitle to look the title view up again.
        trackTitleView = null;

        // The service object can be known while not bound, for example after onStop. Binding again
        // comes first, and the UI update then happens in onServiceConnected.
        if (!serviceBound) {
          bindingRequested = true;
          bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
          return;
        }

        updatePlaybackUi();
      }
    }
  }

  /**
   * True whenever the service holds a playlist that isSamePlaylist matches with this one, whatever
   * its playback state, so a stopped or paused service still counts.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null &&
        (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  /**
   * Repeat and shuffle modes are stored in this shared file under REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Precedence is the stored preference, then the activity's playlist, then the service, then OFF.
   * savedRepeatMode returns a mode whenever the preferences object exists, defaulting to OFF, so
   * the later fallbacks apply only when getPrefs yields null.
   */
  private Playlist.RepeatMode resolveRepeatMode() {
    Playlist.RepeatMode repeatMode = savedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same precedence as resolveRepeatMode, ending in SEQUENTIAL. Whenever preferences exist, the
   * stored value or its SEQUENTIAL default decides.
   */
  private Playlist.ShuffleMode resolveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = savedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return shuffleMode;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * Reads PLAYLIST_MODE the same way, with the same exception for an unknown name.
   */
  private Playlist.ShuffleMode savedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Redraws both indicators from the resolved modes; it runs after the service connects and after
   * a new playlist arrives.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(resolveShuffleMode());
    updateRepeatIndicator(resolveRepeatMode());
  }

  // Hands the given playlist to the audio service, keeping the service's current track
  private void mergeQueue(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. A service with no playlist simply receives
    // the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        // The index search runs only when the service's playlist does not match the activity's
        // playlist field but isSamePlaylist still pairs it with newPlaylist. A service holding an
        // unrelated playlist is left alone by the return below.
        if (!current.matches((Object) playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service playlist's own index is trusted only while newPlaylist holds the item the
          // service is playing at that index. Otherwise that item is looked up in newPlaylist,
          // first as an item and then by its URI. No current item gives -1.
          int index = current.getCurrentIndex();
          // For example, the service is at index 3 but newPlaylist holds a different item there.
          // The service's current item is then searched in newPlaylist, found say at 5, and
          // newPlaylist's cursor moves to 5. If neither search finds it, the cursor stays where it
          // was.
          if (index == -1 || !newPlaylist.isValidIndex(index)
              || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Whenever the service had a playlist, its playback state is copied onto the new one
        // before the swap.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Builds the control bar and list, restores saved state, and then obtains the playlist by one of
   * three paths. The toolbar colours are applied last with the fallback swatch.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    boolean playlistIsExpandable = false;

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio119309_activity_title);

    // inflate the music player into the viewstub
    {
      // With NO_ID the inflated root keeps whatever id its own layout gives it.
      ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

      if (vs != null) {
        vs.setLayoutResource(R.layout.music_controls);
        vs.setInflatedId(View.NO_ID);

        View musicControls = vs.inflate();

        if (musicControls == null) {
          vs.setVisibility(View.GONE);
        }
      }
    }

    // This activity is the click listener for every control, and onClick tells them apart by view
    // id.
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

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // recycler
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Adapter changes do not change the RecyclerView's own size, which setHasFixedSize lets it
    // rely on.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once per instance.
    if (themeId == -1) {
      themeId = ThemeResolver.resolve(this);
    }

    boolean gettingTrackInfo = false;
    // The keys match those written in onSaveInstanceState. A restored pending info item sets
    // gettingTrackInfo, which affects the age limit below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startData = getIntent();
    if (startData != null) {
      // -1 means no track was requested. refreshList or onServiceConnected consumes any other
      // value.
      // After recreation only a request not yet served comes back, from the saved state, so
      // a rotation does not start the track again.
      autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
              : startData.getIntExtra("AutoPlayTrack", -1);
      startData.getBooleanExtra("fromNotification", false);
    }

    // Auto-play of track 0 starts off for every new instance.
    pendingAutoPlay = false;

    // There are three paths. If the manager is idle and the resource arrays need expanding, the
    // saved playlist file is requested and arrives later by broadcast. If they need no expanding,
    // the playlist is built here from resources and shown at once. If the manager is already busy,
    // no new request is made; the flags come from the saved state, or are computed on a fresh
    // start, and the spinner resumes while an expansion is under way.
    if (!Audio119309_PlaylistManager.isLoading(this)) {
      playlistIsExpandable = Playlist.isExpandable(
          this, R.array.Audio119309_track_types, R.array.Audio119309_track_files);

      if (playlistIsExpandable) {
        needRefreshAction = true; // will display Refresh action

        // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
        long maxAgeMillisecs = 1000 * 60 * 60 * 24; // 24 hours

        if (showingTrackInfo || gettingTrackInfo) {
          // Set to zero for effectively an unlimited age
          maxAgeMillisecs = 0;
        }

        loadPlaylist(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119309/playlist_48";
        Playlist.PlaylistExpander initialized = expander.fromResources(
            this,
            R.array.Audio119309_track_files, R.array.Audio119309_track_titles,
            R.array.Audio119309_track_descriptions, R.array.Audio119309_track_types);
        initialized.source = Playlist.PlaylistSource.AUTOMATIC;
        initialized.shuffleMode = resolveShuffleMode();
        initialized.repeatMode = resolveRepeatMode();
        initialized.ownerClassName = getClass().getName();

        this.playlist = initialized.build();
        this.playlistExpandable = playlistIsExpandable;
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(
            this, R.array.Audio119309_track_types, R.array.Audio119309_track_files);
        needRefreshAction = playlistIsExpandable;
      }

      this.playlistExpandable = playlistIsExpandable;

      if (Audio119309_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Set again here so all three paths leave the field in step with the local flag.
    this.playlistExpandable = playlistIsExpandable;

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(
        R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    // Remember the current screen orientation
    Display display =
        ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 selects the theme fallback colours until onToolbarSwatchReady supplies a real swatch.
    applyToolbarColors(-1);
  }

  /**
   * Share is forced into the action bar with its icon, or removed when disabled. Refresh stays
   * only when needRefreshAction is set. Its item is kept in refreshMenuItem so the spinner can
   * attach to it, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      // Make sure the Share icon is showing on the Action Bar
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove the Share action
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      // Show the Refresh action
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Animate the item if the user is waiting for a playlist download
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      // Remove the Refresh action
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Ticks the submenu entries that match the current modes each time the menu is prepared.
   * ONE_TRACK ticks single, ALL_TRACKS ticks all and anything else ticks off; shuffle ticks off
   * only for SEQUENTIAL.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    {
      MenuItem mi = menu.findItem(R.id.shuffle_mode);

      if (mi != null) {
        SubMenu subMenu = mi.getSubMenu();
        if (subMenu != null) {
          mi = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
              R.id.shuffle_mode_off :
              R.id.shuffle_mode_on);
          if (mi != null) {
            mi.setChecked(true);
          }
        }
      }
    }

    {
      MenuItem mi = menu.findItem(R.id.repeat_mode);

      if (mi != null) {
        SubMenu subMenu = mi.getSubMenu();
        if (subMenu != null) {
          Playlist.RepeatMode repeatMode = resolveRepeatMode();
          mi = subMenu.findItem(
              repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                  R.id.repeat_mode_single :
                  (repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
                      R.id.repeat_mode_all :
                      R.id.repeat_mode_off));
          if (mi != null) {
            mi.setChecked(true);
          }
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Repeat choices apply only with a playlist loaded, and otherwise fall through to the
   * superclass. The shuffle choices leave handled false, so the superclass also receives them
   * after the mode is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(
            Audio119309.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Saving the scroll position first lets refreshList put the list back where it was once the
      // expanded playlist arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      // Prefers the service's now-playing text, skipping the no_track placeholder, plus the URI of
      // a remote current item. Without a service track it describes the playlist's current item.
      // If that still gives an empty string, it shares the listening_to text with the theme name.
      case R.id.share:
        String nowPlayingText = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += ai.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              ThemeResolver.getName(this, themeId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
    }

    if (handled) {
      // The menu item is handled, no need to allow superclass to process it
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the indicator and stores
   * REPEAT_MODE. resolveRepeatMode reads that value first, so the choice also governs later
   * playlists. A null or empty message shows no toast, which is how the options menu calls it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    // Persist the setting in preferences
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Show the toast if one is needed
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The activity's playlist is shuffled first. The service's playlist is reshuffled only when
   * there is no activity playlist or hasSameOrder reports that the two orders differ. The mode is
   * stored under PLAYLIST_MODE and read back by resolveShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist svcPlaylist = null;

    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }

    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null ||
          !svcPlaylist.hasSameOrder(playlist))) {
        svcPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Persist the setting in preferences
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Show the toast if one is needed
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE only recolours and keeps whatever drawable is already set. The other modes reset the
   * icon and give it the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon in the active colour. ALL_TRACKS shows the plain
   * icon in the active colour, and OFF or any other value shows it in the inactive colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Always yields "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Creates the shared toast once, then changes its text on each call.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio119309.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsAndRetry. Once the app
   * may write settings, the stored request is replayed through setAsSoundWithPermission, which
   * moves on to the storage check; otherwise it is dropped. The superclass sees every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Codes 1 to 3 come from setAsSoundWithPermission and map to ringtone, notification and alarm.
   * An empty grantResults, as for an interrupted request, counts as a denial. The pending values
   * are cleared on every path, including requests the superclass handles.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Yes and No share one listener, which tells them apart by the button constant. Cancelling has
   * its own listener, so dismissing the dialog with back also clears the pending state.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the activity's playlist to the service and asks for its current track, or 0 without
   * a playlist. Previous and next go to the service only when it holds this playlist; otherwise
   * they just move the local cursor and redraw the list. The repeat indicator cycles OFF,
   * ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent i = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          i.putExtra("com.ElraRia.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

          startService(i);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        final boolean playlistIsAudioService = isCurrentPlaylistPlaying();

        if (playlistIsAudioService) {
          startService(new Intent(audioService.getPrevAction(), null,
              this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          // Force the prev item to show
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        final boolean playlistIsAudioService = isCurrentPlaylistPlaying();

        if (playlistIsAudioService) {
          startService(new Intent(audioService.getNextAction(), null,
              this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          // Force the next item to show
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Cycle through the repeat modes showing an appropriate toast for each one
        Playlist.RepeatMode repeatMode = resolveRepeatMode();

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
        }
      }
    }
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public final void onItemClick(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }

    playTrack(trackIndex);

    buildEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Each entry stores its action as the group id and the track index as the item id, which
   * onContextItemSelected decodes. Track info appears only for a non-null item, and the ringtone
   * entry only on devices with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem ai = playlist.getItem(trackIndex);

      if (ai != null) {
        menu.setHeaderTitle(ai.title);

        menu.add(6, trackIndex, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, trackIndex, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(2, trackIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, trackIndex, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, trackIndex, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id carries the track index, the group id the action

    final int trackIndex = item.getItemId(), groupId = item.getGroupId();

    // An item id of -1 carries no track and goes to the superclass.
    if (trackIndex != -1) {
      // Track info parks the item in pendingInfoItem and shows progress dialog 3; onPrepareDialog
      // for that dialog starts the fetch.
      if (groupId == 6) {
        // Track info
        if (playlist != null) {
          AudioItem ai = playlist.getItem(trackIndex);
          if (ai != null) {
            pendingInfoItem = ai;
            showDialog(3);
          }
        }
        return true;
      }

      // Groups 1 to 3 go through canWriteSettings first, then through the storage permission check
      // in setAsSoundWithPermission.
      switch (groupId) {
        case 1:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(1, trackIndex);
            } else {
              requestWriteSettingsAndRetry(1, trackIndex);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(2, trackIndex);
            } else {
              requestWriteSettingsAndRetry(2, trackIndex);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(3, trackIndex);
            } else {
              requestWriteSettingsAndRetry(3, trackIndex);
            }
          }
          break;

        // Shares a text built for the chosen track, not for the one playing.
        case 4:
          if (shareMenuEnabled) {
            Intent i = null;

            if (playlist != null) {
              AudioItem ai = playlist.getItem(trackIndex);
              if (ai != null) {
                String nowPlayingText = buildNowPlayingText(ai);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                      ThemeResolver.getName(this, themeId));
                }
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            if (i != null) {
              startActivity(i);
            }
          }
          break;

        // Downloads the item into the cache and attaches a play request for when it is ready. The
        // play intent carries the track index, playlist id, manager prefix and title, plus a
        // PendingIntent that starts a playlist load from the saved file.
        case 11:
          // Add to the cache, then play once downloaded
          if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);

            // No Download for live streams
            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
              // Request codes from IdGenerator keep the PendingIntents apart, because
              // PendingIntents that differ only in their extras count as the same one.
              int pendingIntentCode = IdGenerator.next();

              final Playlist p = playlist;
              String title = ai.title;

              // Send the parameters to the audio service intent
              Intent audioIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                  this, AudioService.class);
              audioIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
              if (p != null) {
                audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", p.id);
              }
              audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio119309_PlaylistManager.getPrefix());

              if (title != null && !title.isEmpty()) {
                audioIntent.putExtra("com.ElraRia.extra.TITLE", title);
              }

              Intent loadIntent = Audio119309_PlaylistManager.newLoadIntent(
                  this, "Audio119309_playlist.json");
              audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent onStart = PendingIntent.getService(this,
                  pendingIntentCode, audioIntent, 0);

              if (onStart != null) {
                // With the cache service bound it is called directly; otherwise the same download,
                // with autoplay and the play PendingIntent, is requested by starting the service.
                if (cacheService != null) {
                  cacheService.downloadWithOptions(ai.uri, false, true, onStart);
                } else {
                  Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
                  downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                      onStart);
                  startService(downloadIntent);
                }
                buildEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(
                    this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Group 12 downloads into the cache without playing.
        case 12:
          // Add to the cache
          if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);

            // No Download for live streams
            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(ai.uri);
              } else {
                Intent i = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
                i.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                startService(i);
              }
            }
          }
          break;

        // Group 13 removes the cached file only through a bound cache service, while group 19
        // below falls back to an intent.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
              cacheService.deleteCachedFile(ai.uri);
            }
          }
          break;

        // Groups 14 and 15 both play the track.
        case 14:
        case 15:
          playTrack(trackIndex);
          buildEventName();
          getActivityTitleForAnalytics();
          break;

        // Groups 16 and 17 pause or stop, and act only when the service holds this playlist and
        // the chosen track is its current one.
        case 16:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass()));
          }
          break;

        case 17:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
          }
          break;

        // Resets the stored position to 0. For the track the service is on, it also seeks there;
        // for any other track only the cache service's stored position changes, and only when that
        // service is bound. The list redraws when anything changed.
        case 18:
          // Rewind the track to its start
          if (audioService != null && playlist != null) {
            boolean changed = false;

            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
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

        case 19:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(ai.uri);
              } else {
                Intent i = new Intent("com.ElraRia.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
                startService(i);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Reads the player type, binds both services if not yet bound, registers the three local
   * receivers and draws the controls. Until playerConnection fires, updatePlaybackUi shows the
   * idle state.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The bindingRequested guard keeps a restart that happens while a bind is still pending from
    // binding twice.
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      Intent i = new Intent("com.ElraRia.audio.action.START", null, this,
          AudioService.class);
      i.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
      bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
    // process reach them.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
      filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
      filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
      filter.addAction("com.ElraRia.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ElraRia.Audio119309.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  private int lastRotation = -1;

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Track index to play once the service and the playlist are ready, or -1 for none. onCreate sets
   * it from the start intent or the saved state.
   */
  private int autoPlayTrack = -1;

  // Connection to the audio service
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Takes the service from the binder, draws the controls, and starts blinking if the service is
    // paused on this playlist. It then reconciles playlists, serves any pending auto-play and
    // redraws the mode indicators.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isCurrentPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          // Indicate that the service is in a paused state.
          // Blink the playback time indicator if its visible.
          startBlinking();
        }
      }

      Playlist acquiredPlaylist = null;

      // Hand the activity's playlist to the service unless the service already holds it
      if (playlist != null && audioService != null) {
        acquiredPlaylist = audioService.getPlaylist();
        // An empty service receives this playlist. A service holding the same playlist gives its
        // instance, so the activity, the adapter and the service share one object. A service
        // holding a different playlist keeps it.
        if (acquiredPlaylist == null || acquiredPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(acquiredPlaylist)) {
          playlist = acquiredPlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(acquiredPlaylist);
          }
        }

        // A pending auto-play request is served here if refreshList has not already done it; both
        // requests are one-shot.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Points the cache service at the shared cache file, merges this activity's own cache file into
   * it, and starts a CacheSyncTask to reconcile the list with the files on disk. A new task starts
   * on every connection, and onStop cancels the running one.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio119309_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio119309.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };

  @Override
  public void onStop() {
    super.onStop();
    // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
    // starts it again when the screen comes back to a paused track.
    stopBlinking();

    // Tell the playlist manager service to save the current playlist
    if (playlistExpandable && !Audio119309_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling makes the sync loop stop at its next item and keeps onPostExecute from redrawing.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(this.playerConnection);
      serviceBound = false;
      bindingRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(this.cacheConnection);
      cacheServiceBound = false;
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

    // These views are dropped here and looked up again on next use.
    trackTitleView = null;
    seekBar = null;

    // The spinner is stopped and its flag cleared, so a menu created after a restart starts
    // without it.
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Loads the content ad into the same layout that onCreate uses.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * An rgb of -1 means no swatch and leaves the background alone. The title colour goes to
   * applyToolbarColors, where -1 again selects the theme fallback.
   */
  @Override
  protected void onToolbarSwatchReady(int rgb, int titleColor) {
    if (rgb != -1) {
      toolbarColor = rgb;

      final LinearLayout musicControls =
          (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(titleColor);
  }

  /**
   * A running info fetch is cancelled and the pending item dropped before the superclass tears the
   * activity down.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * AutoPlayTrack is saved so that a request not yet served survives recreation, while a served
   * one, already -1, is not replayed. The scroll offset is read from the live dialog at this
   * moment.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("AutoPlayTrack", autoPlayTrack);

    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }

    outState.putString("LastBad7Html", lastBadUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is only refreshed while the info dialog is showing; otherwise the last
    // known value is kept in the field and not written.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);

  }

  /**
   * Stores the list position and playlist state each time the screen loses focus.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Only expandable playlists are refreshed here. The manager's last recorded status decides:
   * EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour limit, and any
   * other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (!playlistExpandable) {
      return;
    }

    AdLoader.reset();

    // Restore the playlist if necessary
    PlaylistStatus playlistStatus =
        Audio119309_PlaylistManager.readStatus(this);

    if (playlistStatus == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (playlistStatus == PlaylistStatus.SAVED) {
      loadPlaylist(1000 * 60 * 60 * 24);
    }
  }

  // Need handler for callbacks to the UI queue
  private final Handler handler = new Handler();

  /**
   * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo.
   * Dialog 3 is the indeterminate progress dialog shown during a fetch.
   */
  @Override
  protected Dialog onCreateDialog(int what) {
    Dialog dialog = null;
    switch (what) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);

        adb.setTitle(R.string.audio_context_menu_track_info);
        adb.setView(trackInfoView);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        dialog = adb.create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch, and removeDialog drops the cached dialog so the next
        // showDialog(3) builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(what);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);

    // Dialog 2 is filled only while showingTrackInfo is set. Each optional section (artist, album,
    // year, stream status, description) is hidden with its heading and divider when its text is
    // null or empty, and a missing title shows track_has_no_title.
    if (which == 2 && showingTrackInfo && trackInfoView != null) {
      TextView tv = null;
      View heading = null, line = null;

      tv = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (tv != null) {
        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }

      heading = trackInfoView.findViewById(R.id.artist_heading);
      line = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);
          // The saved offset is applied by posting, after layout, because before that the scroll
          // view may not yet know its content height.
          final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
    } else if (which == 3) {
      // Each time dialog 3 is prepared, a fetch starts for pendingInfoItem.
      final AudioItem itemToProcess = pendingInfoItem;

      if (itemToProcess != null) {
        // Live streams download stream metadata through Downloader, unless the URI is null or
        // equals lastBadUrl. Assets read tags from the packaged file, and anything else uses
        // RemoteInfoTask.
        if (itemToProcess.type.isLiveStream()) {
          // A URI equal to lastBadUrl, or a null one, skips the download and shows the item's own
          // title and description.
          if (!isNewUrl(itemToProcess.uri)) {
            showTrackInfo(itemToProcess, DownloadResult.empty());
          } else {
            // Save here in case the request is cancelled
            pendingInfoItem = itemToProcess;

            final Audio119309 activity = this;

            Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
              @Override
              public void onDownloaded(final DownloadResult metadata) {
                showTrackInfo(itemToProcess, metadata);
              }

              @Override
              public void onError(String url, int code) {
                // An unreachable server (-1) or a malformed URL (-3) is kept, so that stream is
                // not asked again.
                if (code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL) {
                  lastBadUrl = url;
                }
                infoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      activity.removeDialog(3);
                    }
                  });
                }
              }
            };

            Downloader downloader = new Downloader(downloadListener);
            infoTask = downloader;
            downloader.execute(new String[] { itemToProcess.uri });
          }
        } else {
          // Save here in case the request is cancelled
          pendingInfoItem = itemToProcess;

          final Audio119309 activity = this;

          // Both callbacks post to the main thread. A result fills artist, album and year, while a
          // null result leaves them empty; the title and description come from the item itself and
          // the stream status is cleared. The progress dialog goes away before the info dialog
          // appears, scrolled to the top.
          TrackInfoListener trackInfoListener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(final TrackInfo infoResult) {
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    activity.removeDialog(3);

                    if (infoResult != null) {
                      trackInfoTitle = itemToProcess.title;
                      trackInfoArtist = infoResult.artist;
                      trackInfoAlbum = infoResult.album;
                      trackInfoYear = infoResult.year;
                      trackInfoDescription = itemToProcess.description;
                    } else {
                      trackInfoTitle = itemToProcess.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = itemToProcess.description;
                    }
                    trackInfoShoutcast = "";

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    activity.showDialog(2);
                  }
                });
              }
            }

            public void onRemoteInfoTaskCancelled() {
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    activity.removeDialog(3);
                  }
                });
              }
            }
          };

          if (itemToProcess.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            infoTask = assetInfoTask;
            try {
              // Try to get the info on the current asset track
              String uri = itemToProcess.uri;

              // Asset paths are relative to the playlist folder, so folder "audio" with uri
              // "a.mp3" opens "audio/a.mp3". A playlist still loading gives no folder.
              String folder = (playlist != null) ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }

              // openFd throws IOException for a missing asset or one stored compressed. The dialog
              // then shows just the item's own title and description.
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetInfoTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    activity.removeDialog(3);
                    showTrackInfo(itemToProcess, DownloadResult.empty());
                  }
                });
              }
            }
          } else {
            // RemoteInfoTask receives the item's URI as its only argument.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
            infoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{itemToProcess.uri});
          }
        }
      } else {
        // With no pending item, the progress dialog is removed and a toast says so.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio119309.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * True for a non-null URI other than lastBadUrl.
   */
  private boolean isNewUrl(String uri) {
    return (uri != null && !uri.equals(lastBadUrl));
  }

  /**
   * A result identical to DownloadResult.empty() gives just the item title and an empty status.
   * Otherwise the title becomes the item title, a blank line and the current song title if there
   * is one. The status text lists online or offline (a non-zero status means online), current and
   * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
   * emptied.
   */
  private void setStreamTrackInfo(AudioItem item, DownloadResult result) {
    String shoutcastStatus;

    if (result != null && result != DownloadResult.empty()) {
      String nl = System.getProperty("line.separator");

      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + nl + nl + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      shoutcastStatus = getString((result.status != 0) ?
          R.string.metadata_status_online : R.string.metadata_status_offline)
          + nl +
          getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners) + nl
          + getString(R.string.metadata_peak_listeners, result.peakListeners) +
          nl
          + getString(R.string.metadata_max_listeners, result.maxListeners)
          + nl
          + getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastStatus = "";
    }

    trackInfoShoutcast = shoutcastStatus;

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
   * filled info dialog.
   */
  private void showTrackInfo(final AudioItem item, final DownloadResult result) {
    infoTask = null;
    pendingInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          setStreamTrackInfo(item, result);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Both outcomes are received but change nothing on this screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to update
      } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to update
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service holds this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      final boolean playlistIsAudioService = isCurrentPlaylistPlaying();

      if (!playlistIsAudioService) {
        return;
      }

      if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
        // Update UI
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
            intent.getStringExtra("com.ElraRia.extra.STATE"));

        intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

        // Preparing shows the service's title and the pause button and resets the time. Playing
        // runs a full refresh, which restarts the poller. Stopped resets the controls and clears
        // the title unless it already reads no_track. Paused shows the play button and blinks the
        // time. The list redraws after any state.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Change the play button to a pause button
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();

            // Change the play button to a pause button
            updatePlayPauseButtons(true);

            // Make sure the time view isn't hidden
            stopBlinking();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Indicate that the service is in a paused state.
            // Blink the playback time indicator if its visible.
            startBlinking();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0.
          final int position = intent.getIntExtra(
              "com.ElraRia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Update the now playing text
        String nowPlayingText = intent.getStringExtra(
            "com.ElraRia.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. While the service is stopped, a new text such
        // as "Song" is replaced by "" unless the title is unset or still reads no_track, in which
        // case it is shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // Suppress the updating of the track info when the player is stopped
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
              // Allow text to be set ("No track")
            } else {
              // Erase the text
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update
      } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
        // Tell the user what the problem is
        String error = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Loaded and expanded playlists are adopted with the stored modes, merged into the service queue
   * and shown. A load that fails starts an expansion instead, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Hand the new playlist to the audio service only if the service
        // has no playlist yet or already holds this one.
        boolean setCurrentIndex = audioService != null &&
            ((audioService.getPlaylist() == null) ||
            (audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode savedRepeatMode = resolveRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = resolveShuffleMode();

        // Load the playlist from the playlist manager
        Playlist p = Audio119309_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;

          // Carry the already established repeat and shuffle
          // modes over to the playlist and service
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          mergeQueue(playlist);

          refreshList();

          updateModeIndicators();

          // Might as well save the player state
          savePlaylist();

          if (setCurrentIndex) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              // Indicate that the service is in a paused state.
              // Blink the playback time indicator if its visible.
              startBlinking();
            }
          }
        }
      } else if ("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist couldn't be loaded, so build it again
        expandPlaylist();
      } else if ("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Hand the new playlist to the audio service only if the service
        // has no playlist yet or already holds this one.
        boolean setCurrentIndex = audioService != null &&
            ((audioService.getPlaylist() == null) ||
            (audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode savedRepeatMode = resolveRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = resolveShuffleMode();

        // Load the playlist from the playlist manager
        Playlist p = Audio119309_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;

          // Carry the already established repeat and shuffle
          // modes over to the playlist and service
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          mergeQueue(playlist);

          refreshList();

          updateModeIndicators();

          if (setCurrentIndex) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.ElraRia.Audio119309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to update
      } else if ("com.ElraRia.Audio119309.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING changes anything
          // here.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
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

  // Brings the cache states of the playlist items up to date
  final class CacheSyncTask extends AsyncTask {
    Audio119309 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs in the background, reading the activity's playlist and services and writing cache state
     * through cacheService. It returns whether anything changed, so onPostExecute can redraw the
     * list. The loops check isCancelled between items, so cancelling in onStop ends them early.
     */
    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist playlist = activity.playlist;
      boolean dirty = false;

      if (playlist != null && activity.cacheService != null) {
        // Queued downloads start only when NetworkState allows downloading now.
        boolean cellNetworkWithinQuota = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          final boolean playlistIsAudioService =
              playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playlistIsAudioService
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();

          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem ai = playlist.getItem(i);
            if (ai == null) {
              continue;
            }

            String uri = ai.uri;
            boolean isCurrentItem = ai.matches(currentItem);

            // Only entries the cache service reports as downloaded are reconciled.
            if (activity.cacheService.isItemDownloaded(uri)) {
              CacheItem ci = activity.cacheService.getItem(uri);

              // An entry marked for deletion stays cached only while its file exists.
              if (ci.cached) {
                if (!activity.isCachedFileAvailable(ci.fileName)) {
                  activity.cacheService.setItemCached(uri, false);
                  dirty = true;
                }
              } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                // A downloaded entry counts as cached only with its file present;
                // otherwise it drops back to NONE.
                if (activity.isCachedFileAvailable(ci.fileName)) {
                  activity.cacheService.setItemCached(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }

                dirty = true;
              }

              final CacheItem.CacheState state = ci.state;

              if (cellNetworkWithinQuota &&
                  state == CacheItem.CacheState.QUEUED) {
                // No Download for live streams
                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                  activity.cacheService.downloadFile(ai.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING)
                  && (!playlistIsAudioService || !isCurrentItem)) {
                // The item isn't the one in the audio service,
                // so it can't be playing or streaming
                activity.cacheService.setItemStatus(uri,
                    CacheItem.CacheState.STOPPED);
                dirty = true;
              }
            }

            // The service's current item takes its state from the service: playing and streaming
            // gives STREAMING, playing alone gives PLAYING, paused gives PAUSED, and any other
            // state leaves the item as it is.
            if (playlistIsAudioService && isCurrentItem) {
              CacheItem.CacheState cacheState;

              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  cacheState = CacheItem.CacheState.STREAMING;
                } else {
                  cacheState = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                cacheState = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              activity.cacheService.setItemStatus(uri, cacheState);
              dirty = true;
            }
          }
        } else {
          // Without a service only the cached flags are reconciled. A cached entry whose file is
          // gone loses the flag. A DOWNLOADED entry gains the flag when its file exists, or drops
          // to NONE when it doesn't.
          int size = playlist.size();

          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem ai = playlist.getItem(i);
            if (ai == null) {
              continue;
            }

            String uri = ai.uri;

            if (activity.cacheService.isItemDownloaded(uri)) {
              CacheItem ci = activity.cacheService.getItem(uri);

              if (ci.cached) {
                if (activity.isCachedFileAvailable(ci.fileName)) {
                  continue;
                }
                activity.cacheService.setItemCached(uri, false);
              } else {
                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (activity.isCachedFileAvailable(ci.fileName)) {
                  activity.cacheService.setItemCached(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }

              dirty = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cs = activity.cacheService;
      }

      return dirty;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dirty = (Boolean) result;

      // A cancelled task never redraws, and nothing redraws when no state changed.
      if (!isCancelled() && dirty && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
