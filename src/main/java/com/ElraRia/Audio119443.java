/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending play, pause, stop,
 * seek and skip requests to a bound AudioService, while a bound AudioCacheService tracks which
 * tracks are downloaded. The playlist is either built from resource arrays in onCreate or
 * delivered by Audio119443_PlaylistManager, which this class drives with LOAD, EXPAND and SAVE
 * intents and which replies with local broadcasts. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so code that touches audioService or
 * cacheService checks for null. Shuffle and repeat modes live in shared preferences and are copied
 * onto both playlists.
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

public class Audio119443 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean isFirstLaunch = true;
   /**
    * One checker shared by every instance of this activity; isParentReachable returns its answer
    * for this activity and the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Last vibrant swatch color from onToolbarSwatchReady, painted as the background of the music
    * controls panel.
    */
   private int toolbarColor;
   /**
    * Root view of the track info dialog (id 2), inflated once in onCreateDialog. It stays null
    * until that dialog is first built, so onPrepareDialog and onSaveInstanceState check it before
    * they look up child views.
    */
   private View trackInfoView;
   /**
    * -1 means not resolved yet. onCreate fills it once from ThemeResolver, and the share actions use
    * it as the last fallback text.
    */
   int appThemeId = -1;
   /**
    * Ringtone request that is waiting on a permission answer: 1 ringtone, 2 notification sound, 3
    * alarm sound, and -1 when nothing is pending. The same number serves as the request code for
    * the storage permission. onActivityResult and onRequestPermissionsResult read it back and then
    * reset it to -1.
    */
   private int pendingPermissionType = -1;
   /**
    * Playlist position that goes with pendingPermissionType; -1 when nothing is pending.
    * onActivityResult resumes the request only when both fields are set.
    */
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast that showToast reuses, so a new message replaces the text of the toast on screen
    * instead of queuing a second toast.
    */
   private Toast toast = null;
   /**
    * Color for the play, pause, prev and next icons, the title and time labels, and the enabled
    * shuffle and repeat icons. It holds a fixed starting value until applyToolbarColors computes
    * it.
    */
   private int activeColor = -536870913;
   /**
    * Color for the shuffle and repeat icons while their mode is off. applyToolbarColors takes it
    * from the toolbar theme's secondary text color, falling back to activeColor.
    */
   private int inactiveColor = -536870913;
   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
    * value after onStop unbinds. Every caller checks it for null first.
    */
   private AudioService audioService;
   /**
    * serviceBound turns true only in onServiceConnected, while bindPending turns true as soon as a
    * bind is requested. onStart binds only when both are false, so a bind that is still connecting
    * is not requested again. onStop resets both once the service had connected.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * The three ringtone-type flags start false. onCreateItemContextMenu adds the matching entries,
    * and onContextItemSelected acts on groups 1 to 3, only while the flag for that type is true.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   /**
    * shareAllowed controls the Share entry of the track context menu (group 4). shareActionAllowed
    * decides whether the toolbar share item stays in the options menu.
    */
   private boolean shareAllowed = true;
   private boolean shareActionAllowed = true;
   /**
    * Local receivers that onStart registers through broadcastManager. Non-null means the receiver
    * is registered; onStop unregisters each one and sets it back to null, so onStart can register
    * it again.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * cacheBound and cacheService follow the AudioCacheService binding. cacheService is read on the
    * worker thread of CacheSyncTask as well as on the UI thread.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private PlaylistLoader playlistLoader;
   private LocalBroadcastManager broadcastManager;
   /**
    * The running cache reconciliation. A new one starts on each cache-service connection, and
    * onStop cancels it.
    */
   private Audio119443.CacheSyncTask cacheSyncTask;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Playlist on screen. It is replaced whole when PlaylistManagerReceiver gets LOADED or
    * EXPANDED. After onServiceConnected adopts the service's copy, it can be the very object the
    * service plays.
    */
   private Playlist playlist;
   /**
    * True when the track resources must be expanded by the playlist manager rather than built
    * here. It drives saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
    */
   private boolean needRefresh;
   private MenuItem refreshMenuItem;
   /**
    * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
    * then starts it. It is saved across recreation.
    */
   private boolean refreshSpinning;
   /**
    * Request to start track 0 as soon as both playlist and service are present. onServiceConnected
    * or refreshTrackList, whichever first finds both, consumes it.
    */
   private boolean shouldPlayFirst;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Blink phase of currentTimeView; the blinker runnable flips it on each tick.
    */
   private boolean titleBlinkVisible = false;
   /**
    * Created on the thread that constructs the activity, which is the main thread, so runnables
    * posted from task callbacks touch views and dialogs on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Track whose info is being fetched behind dialog 3. It is saved as a parcelable, so
    * onPrepareDialog can start the fetch again after recreation.
    */
   AudioItem pendingItem;
   /**
    * Task that loads info for pendingItem: a Downloader, AssetInfoTask or RemoteInfoTask.
    * Cancelling dialog 3 cancels it, and so does onDestroy.
    */
   TrackInfoTask infoLoadTask;
   /**
    * Track info dialog state. The strings are saved in onSaveInstanceState and restored in
    * onCreate, so onPrepareDialog can refill dialog 2 after recreation without fetching again.
    * trackInfoScrollY restores the scroll offset of the description.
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
    * Stream uri whose last metadata fetch failed with a URL or connection error. It is volatile,
    * so a write from the Downloader callback is seen by later isNewUrl reads on any thread. It is
    * saved under the "LastBad7Html" key.
    */
   volatile String lastBadUrl;
   private int rotation;
   /**
    * Track index from the AutoPlayTrack intent extra, read on a fresh start only; -1 means none.
    * onServiceConnected or refreshTrackList plays it and sets it back to -1.
    */
   private int autoPlayTrack;
   /**
    * Last text given to setTrackTitle, kept even when the view is absent. It is saved and restored
    * so the title survives recreation, and several places compare it with the no-track string.
    */
   private String statusText;
   private boolean retainingConfig;
   /**
    * Cached title view. playTrack and onStop set it to null, which makes the next updatePlayerUi
    * write the now-playing text again.
    */
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Toggles currentTimeView visibility on each tick. start() runs when playback pauses;
    * startTitleBlink stops it.
    */
   private Blinker titleBlinker;
   /**
    * playerConnection and cacheConnection are bound in onStart. progressUpdater moves the seek bar
    * once a second while the service plays.
    */
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   private Runnable progressUpdater;

   /**
    * Only builds the callbacks. Views and services do not exist yet, so each callback null-checks
    * what it touches.
    */
   public Audio119443() {
      this.rotation = -1;
      this.autoPlayTrack = -1;
      this.playerConnection = new ServiceConnection() {
         // Runs each time AudioService connects. It refreshes the controls, then reconciles
         // playlists. If the service holds the same playlist with tracks, the activity adopts the
         // service's instance and pushes it into the adapter. If the service holds none or an
         // empty one, it receives the activity's. A different non-empty playlist in the service is
         // left alone. Then any pending autoplay is served.
         @Override
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio119443.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio119443.this.serviceBound = true;
            Audio119443.this.updatePlayerUi();
            Playlist playlist;
            // A service that is paused on this playlist starts the time label blinking, as a
            // Paused broadcast does.
            if(Audio119443.this.audioService != null && Audio119443.this.isPlayingCurrentPlaylist() && Audio119443.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio119443.this.titleBlinker != null) {
               Audio119443.this.titleBlinker.start();
            }

            if(Audio119443.this.playlist != null && Audio119443.this.audioService != null) {
               playlist = Audio119443.this.audioService.getPlaylist();
               if(playlist != null && playlist.size() != 0) {
                  if(Audio119443.this.playlist.isSamePlaylist(playlist)) {
                     Audio119443.this.playlist = playlist;
                     // Each handover resets the service's start position and turns its autoplay
                     // off, like the other places that give the service a playlist.
                     Audio119443.this.audioService.startPosition = 0;
                     Audio119443.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio119443.this.trackList.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(playlist);
                     }
                  }
               } else {
                  Audio119443.this.audioService.setPlaylist(Audio119443.this.playlist);
                  Audio119443.this.audioService.startPosition = 0;
                  Audio119443.this.audioService.setAutoPlay(false);
               }

               // A track index from the intent takes precedence over shouldPlayFirst. Both
               // requests are cleared, so refreshTrackList does not play a second time.
               if(Audio119443.this.autoPlayTrack >= 0) {
                  Audio119443.this.playTrack(Audio119443.this.autoPlayTrack);
                  Audio119443.this.autoPlayTrack = -1;
                  Audio119443.this.shouldPlayFirst = false;
               } else if(Audio119443.this.shouldPlayFirst) {
                  Audio119443.this.playTrack(0);
                  Audio119443.this.shouldPlayFirst = false;
               }
            }

            // The icons follow the stored modes, because getShuffleMode and getRepeatMode read
            // preferences first.
            Audio119443.this.updateShuffleIcon(Audio119443.this.getShuffleMode());
            Audio119443.this.updateRepeatIcon(Audio119443.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its old reference until onDestroy.
            Audio119443.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         // Switches the cache service to "audio_cache.dat" before "Audio119443_cache.dat" is
         // merged into it and deleted, then starts a new CacheSyncTask to reconcile the list.
         // owner is set before execute because doInBackground reads it at once.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio119443.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio119443.this.cacheBound = true;
            Audio119443.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio119443.this.cacheService.mergeAndDeleteCache("Audio119443_cache.dat");
            Audio119443.this.cacheSyncTask = new CacheSyncTask();
            Audio119443.this.cacheSyncTask.owner = Audio119443.this;
            Audio119443.this.cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio119443.this.cacheBound = false;
            Audio119443.this.playlistLoader = null;
         }
      };
      // Each tick flips currentTimeView between VISIBLE (0) and INVISIBLE (4). titleBlinkVisible
      // starts false, so the first tick hides the label and the second shows it again.
      this.titleBlinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            if(Audio119443.this.currentTimeView != null) {
               TextView view;
               int visibility;
               if(Audio119443.this.titleBlinkVisible) {
                  view = Audio119443.this.currentTimeView;
                  visibility = 0;
               } else {
                  view = Audio119443.this.currentTimeView;
                  visibility = 4;
               }

               view.setVisibility(visibility);
               Audio119443.this.titleBlinkVisible = !Audio119443.this.titleBlinkVisible;
            }

         }
      });
      // Copies the service position to the seek bar and time label, then reposts itself one second
      // later only while the service reports playing, so the loop ends by itself after a pause or
      // stop. A position of -1 shows "0:00".
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio119443.this.audioService != null && Audio119443.this.seekBar != null) {
               int position = Audio119443.this.audioService.getPosition();
               if(position != -1) {
                  Audio119443.this.seekBar.setProgress(position);
                  Audio119443.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio119443.this.seekBar.setProgress(position);
                  Audio119443.this.setCurrentTime("0:00");
               }

               if(Audio119443.this.audioService.isPlaying()) {
                  Audio119443.this.seekBar.postDelayed(Audio119443.this.progressUpdater, 1000L);
               }
            }

         }
      };
   }

   /**
    * Builds the share text for a track. When there is a title, any known artist, album and year
    * follow in parentheses, separated by commas. A remote item then gets a space and its uri.
    * Without a title the uri alone is used, and a null item gives an empty string. The result
    * always goes through R.string.listening_to. Example: title "Song", artist "A", no album and
    * year "1999" give "Song (A, 1999)".
    */
   private String describeTrack(AudioItem item) {
      String s = "";
      if(item != null) {
         if(item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistAvailable;
            if(artist != null && artist.length() > 0) {
               artistAvailable = true;
            } else {
               artistAvailable = false;
            }

            boolean albumAvailable;
            if(album != null && album.length() > 0) {
               albumAvailable = true;
            } else {
               albumAvailable = false;
            }

            boolean yearAvailable;
            if(year != null && year.length() > 0) {
               yearAvailable = true;
            } else {
               yearAvailable = false;
            }

            s = item.title;
            String text;
            // The artist comes first when present, then album, then year. With only album "B" and
            // year "1999" the text is "Song (B, 1999)". No parentheses are added when all three
            // are empty.
            if(!artistAvailable && !albumAvailable && !yearAvailable) {
               text = s;
            } else {
               text = s + " (";
               if(artistAvailable) {
                  text = text + artist;
                  if(albumAvailable) {
                     text = text + ", " + album;
                  }

                  if(yearAvailable) {
                     text = text + ", " + year;
                  }
               } else if(albumAvailable) {
                  text = text + album;
                  if(yearAvailable) {
                     text = text + ", " + year;
                  }
               } else if(yearAvailable) {
                  text = text + year;
               }

               text = text + ")";
            }

            if(item.isRemote()) {
               String prefix;
               if(text.length() > 0) {
                  prefix = text + " ";
               } else {
                  prefix = text;
               }

               s = prefix + item.uri;
            } else {
               s = text;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               s = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{s});
   }

   /**
    * Continues a ringtone request once settings access exists. Both pending fields are stored
    * first, because the permission answer arrives later in onRequestPermissionsResult, which reads
    * pendingTrackIndex. Without storage permission it asks directly, or first shows a rationale
    * dialog. With permission it maps type 1 to ringtone type 1, 2 to 2 and 3 to 4, and calls
    * setRingtone at once.
    */
   private void applyRingtoneWithPermission(int permissionType, int trackIndex) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackIndex = trackIndex;
      int ringtoneType;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // which is -1 for the positive button and -2 for the negative one. Only yes
                  // opens the system prompt, with pendingPermissionType as the request code; any
                  // other answer drops the request.
                  switch(which) {
                  case -2:
                     Audio119443.this.pendingPermissionType = -1;
                     Audio119443.this.pendingTrackIndex = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Audio119443.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio119443.this.pendingPermissionType);
                     return;
                  default:
                     Audio119443.this.pendingPermissionType = -1;
                     Audio119443.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  Audio119443.this.pendingPermissionType = -1;
                  Audio119443.this.pendingTrackIndex = -1;
               }
            });
         } else {
            // The request code is permissionType, 1 to 3, matching the cases in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
         }
      } else {
         switch(permissionType) {
         case 1:
            ringtoneType = 1;
            this.setRingtone(trackIndex, ringtoneType);
            break;
         case 2:
            ringtoneType = 2;
            this.setRingtone(trackIndex, ringtoneType);
            break;
         case 3:
            ringtoneType = 4;
            this.setRingtone(trackIndex, ringtoneType);
         default:
            break;
         }

         // Clearing both fields after setRingtone keeps onActivityResult from replaying a request
         // that has already been served.
         this.pendingPermissionType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks Audio119443_PlaylistManager to load the saved JSON playlist, with maxAge in
    * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
    * and on the second one PlaylistManagerReceiver calls expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.ElraRia.Audio119443.PlaylistManager.action.LOAD", null, this, Audio119443_PlaylistManager.class);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119443_playlist.json");
      intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Completes a live-stream info fetch. The task fields are cleared at once, while the dialog
    * work is posted to the handler so dialogs are changed on the UI thread. result is compared by
    * reference with DownloadResult.empty(); any other non-null result fills the stream status
    * text.
    */
   private void showTrackInfo(final AudioItem track, final DownloadResult result) {
      this.infoLoadTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio119443.this.removeDialog(3);
               String shoutcastText;
               if(result != null && result != DownloadResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if(result.getSongTitle().length() > 0) {
                     // When the stream reports a song, the title holds the track title, a blank
                     // line and the song, e.g. "Radio", a blank line, then "Live Song".
                     Audio119443.this.trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
                  } else {
                     Audio119443.this.trackInfoTitle = track.title;
                  }

                  // Five lines, each from a string resource: online or offline from status
                  // (non-zero means online), current and unique listeners, peak listeners, max
                  // listeners, and bitrate.
                  shoutcastText = new StringBuilder()
                        .append(Audio119443.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                        .append(Audio119443.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(lineSeparator)
                        .append(Audio119443.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(lineSeparator)
                        .append(Audio119443.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(lineSeparator)
                        .append(Audio119443.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
               } else {
                  Audio119443.this.trackInfoTitle = track.title;
                  shoutcastText = "";
               }

               Audio119443.this.trackInfoShoutcast = shoutcastText;
               // Artist, album and year are blanked, so onPrepareDialog hides those sections for
               // streams.
               Audio119443.this.trackInfoArtist = "";
               Audio119443.this.trackInfoAlbum = "";
               Audio119443.this.trackInfoYear = "";
               Audio119443.this.trackInfoDescription = track.description;
               Audio119443.this.trackInfoScrollY = 0;
               Audio119443.this.showingTrackInfo = true;
               Audio119443.this.showDialog(2);
               Audio119443.this.isNewUrl(track.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL puts back the plain shuffle drawable and tints it with inactiveColor. SHUFFLE
    * keeps the current drawable and tints it with activeColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(icon != null) {
         int filterColor;
         switch(mode) {
         case SEQUENTIAL:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            filterColor = this.inactiveColor;
            break;
         case SHUFFLE:
            filterColor = this.activeColor;
            break;
         default:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's, refreshes the icon,
    * stores the mode name under "PLAYLIST_MODE" and shows the toast if one is given. commit()
    * writes synchronously, so a getShuffleMode call right after sees the new mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist audioServicePlaylist = null;
      if(this.audioService != null) {
         audioServicePlaylist = this.audioService.getPlaylist();
      }

      if(audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = mode;
         // The service playlist is shuffled on its own only when there is no local playlist or its
         // order differs from the freshly shuffled local one. When the orders already match, the
         // skipped shuffle keeps the service's order equal to the order in the list.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
            audioServicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one drawable.
    * Only OFF ends tinted with inactiveColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(icon != null) {
         int filterColor;
         switch(mode) {
         case OFF:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            filterColor = this.inactiveColor;
            break;
         case ONE_TRACK:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            filterColor = this.activeColor;
            break;
         case ALL_TRACKS:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            filterColor = this.activeColor;
            break;
         default:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Writes the repeat mode to the service, the local playlist, the icon, and preferences under
    * "REPEAT_MODE". The options-menu paths pass a null message, so they show no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * One listener serves both buttons, so it tells yes (-1) from no (-2) by its which argument.
    * Dismissing with back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button shows only while the service plays and holds this playlist; in every other
    * case the play button shows. The buttons are looked up lazily because the controls are
    * inflated from a ViewStub.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingCurrentPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setVisibility(showPause?View.GONE:View.VISIBLE);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setVisibility(showPause?View.VISIBLE:View.GONE);
      }

   }

   /**
    * Called from CacheSyncTask's worker thread. Returns false when there is no cache service or
    * the name is null or empty; otherwise it checks that the file exists at the cache service's
    * path for that name.
    */
   private boolean isCachedFilePresent(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
   }

   /**
    * True for any non-null uri that differs from lastBadUrl. A live stream whose uri equals it
    * skips the remote fetch in onPrepareDialog.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(this.lastBadUrl);
   }

   /**
    * Used when the app may not write system settings. It stores the request and, on yes, opens the
    * system write-settings screen for package com.ElraRia with request code 50. onActivityResult
    * then checks access again and resumes through applyRingtoneWithPermission.
    */
   private void requestSettingsPermission(int permissionType, int trackIndex) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio119443.this.pendingPermissionType = -1;
               Audio119443.this.pendingTrackIndex = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.ElraRia"));
               Audio119443.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio119443.this.pendingPermissionType = -1;
               Audio119443.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio119443.this.pendingPermissionType = -1;
            Audio119443.this.pendingTrackIndex = -1;
         }
      });
   }

   // Points the service at the newly loaded playlist, keeping the current track where possible.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            // A service playlist that already matches the activity's playlist needs no index
            // search. One that is not even the same playlist as the new one ends the method here,
            // leaving the service as it was.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // Keep the service's index while the new playlist holds the service's current item
               // there. Otherwise search the new playlist for the current item, first as an item
               // and then by uri. -1 means nothing is playing.
               int index = servicePlaylist.getCurrentIndex();
               if(!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentTrack = this.audioService.getCurrentItem();
                  if(currentTrack != null) {
                     index = newPlaylist.indexOf(currentTrack);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's playback state, which saveListPosition later
            // stores as playerState.
            newPlaylist.playbackState = this.audioService.getState();
         }

         // Also reached when the service has no playlist; it then receives the new one.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Null or empty text shows nothing.
    */
   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }

   }

   /**
    * -1 means no swatch color: the toolbar theme's primary text color is used if the theme
    * attribute resolves, otherwise activeColor keeps its value. inactiveColor starts equal to
    * activeColor and becomes the theme's secondary text color when the theme resolves. Playback
    * controls and labels get activeColor; the shuffle and repeat indicators get inactiveColor
    * until their update methods tint them again.
    */
   private void applyToolbarColors(int toolbarTitleColor) {
      if(toolbarTitleColor == -1) {
         int titleThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(titleThemeId != 0) {
            toolbarTitleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, titleThemeId));
            this.activeColor = toolbarTitleColor;
         }
      } else {
         this.activeColor = toolbarTitleColor;
      }

      this.inactiveColor = this.activeColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
      }

      ImageView icon = (ImageView)this.findViewById(R.id.play);
      if(icon != null) {
         icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)this.findViewById(R.id.pause);
      if(icon != null) {
         icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.activeColor);
      }

      TextView text = (TextView)this.findViewById(R.id.time_current);
      if(text != null) {
         text.setTextColor(this.activeColor);
      }

      icon = (ImageView)this.findViewById(R.id.prev);
      if(icon != null) {
         icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)this.findViewById(R.id.next);
      if(icon != null) {
         icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(icon != null) {
         icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(icon != null) {
         icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      trackTitle = (TextView)this.findViewById(R.id.time_total);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.activeColor);
      }

   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * track is not a live stream, and, for ringtone type 1, that the device has a phone. Each
    * failure shows a long toast naming the cause. On success the item, the playlist folder and the
    * type go to SetRingtoneService.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The view is looked up once and cached; if it is absent, the text is dropped.
    */
   private void setTotalTime(String s) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(s);
      }

   }

   /**
    * Moves the local cursor first, then plays only when the adapter returns an item and the
    * service exists. The service gets this playlist and a play intent that carries the index.
    * trackList must already be set, as onCreate does. If the connection is not up yet, binding
    * with the same intent lets onServiceConnected refresh the controls; otherwise they refresh
    * now.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Setting titleView to null makes updatePlayerUi show the new now-playing text instead of
         // the old title.
         this.titleView = null;
         if(!this.serviceBound) {
            this.bindPending = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlayerUi();
         }
      }

   }

   private void setCurrentTime(String s) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(s);
      }

   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps ringtone type 1, 2 or 4 to its display name. Any other value throws
    * IllegalArgumentException; the callers here only pass those three.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch(ringtoneType) {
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
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(resId);
   }

   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   /**
    * Asks the playlist manager to rebuild the playlist from the track resource arrays. A bare
    * playlist with the fixed id, the current modes and this class name is first registered as the
    * manager's current playlist. The intent then passes the resource ids and asks for a save
    * afterwards. The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status
    * stops it.
    */
   private void expandPlaylist() {
      Context context = this.getApplicationContext();
      Intent intent = new Intent("com.ElraRia.Audio119443.PlaylistManager.action.EXPAND", null, context, Audio119443_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio119443/playlist_108";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio119443_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119443_track_files);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119443_track_titles);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119443_track_descriptions);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119443_track_types);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119443_playlist.json");
      intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshSpin();
   }

   /**
    * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
    * saved scroll. With both playlist and service present it serves a pending autoplay, but plays
    * only when the service is stopped, or paused on a different playlist, so a running track is
    * not cut off. When either is absent the request waits for onServiceConnected.
    */
   private void refreshTrackList() {
      if(this.trackList != null) {
         if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119443));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With no autoplay index and shouldPlayFirst false, it returns before clearing
               // shouldPlayFirst.
               if(!this.shouldPlayFirst) {
                  return;
               }

               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(0);
               }
            }

            this.shouldPlayFirst = false;
         }

      }
   }

   /**
    * Named file that holds the shuffle and repeat modes. getPreferences(0), used for the list
    * position, is a separate per-activity file.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * While preferences exist, the stored name wins, or OFF when nothing is stored; the playlist
    * and service fallbacks run only if getPrefs returns null. An unknown stored name makes valueOf
    * throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.getSavedRepeatMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same rules as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.getSavedShuffleMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      return mode;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      return mode;
   }

   /**
    * Scrolls to the row saved under "listIndex", or to row 0 when nothing was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         int firstVisible = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(firstVisible);
         }
      }

   }

   /**
    * When no row is fully visible the layout manager returns -1, which is saved as 0. With a
    * playlist, its playback state name and current index are also saved, under "playerState" and
    * "currentTrack".
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True only when service and playlist both exist and isSamePlaylist matches. Most controls read
    * false as the service playing something other than this list.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean result;
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
    * allowed.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      // A missing telephony service counts as phone-capable.
      if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         result = false;
      }

      return result;
   }

   /**
    * @return true if external storage is mounted, false if not
    */
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Without the refresh menu item it only records the request, and onCreateOptionsMenu starts the
    * spinner later. With the item present, a ProgressBar replaces its action view.
    */
   private void startRefreshSpin() {
      if(this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   /**
    * Clears the progress view and any deferred spin request.
    */
   private void stopRefreshSpin() {
      if(this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }

      this.refreshSpinning = false;
   }

   /**
    * Finds the seek bar again on every call, because onStop sets it to null. When the service
    * plays this playlist it enables seeking, sets the maximum to the duration, fills both times
    * and restarts the one-second updater while playing. Otherwise it resets everything to the
    * no-track state and redraws the list.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               int position = this.audioService.getDuration();
               this.seekBar.setMax(position);
               // The title is replaced only when there is none or it shows the no-track text, so a
               // title from a NOW_PLAYING_TEXT_CHANGED or ERROR broadcast stays across refreshes.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               position = this.audioService.getPosition();
               String displayTime;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  displayTime = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  displayTime = "0:00";
               }

               this.setCurrentTime(displayTime);
               position = this.audioService.getDuration();
               if(position != -1) {
                  displayTime = TimeFormatter.format(position);
               } else {
                  displayTime = "0:00";
               }

               this.setTotalTime(displayTime);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A drag by the user seeks the service only while it plays this playlist; the time
            // label follows the thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio119443.this.audioService != null) {
                     if(Audio119443.this.isPlayingCurrentPlaylist()) {
                        Audio119443.this.audioService.seekTo(progress);
                     }

                     Audio119443.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            // Without the service on this playlist the bar is disabled and emptied, and
            // startTitleBlink stops any pause blinking.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.startTitleBlink();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
      }
   }

   /**
    * The playlist goes through the manager's static slot before the SAVE intent, which names only
    * the file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.ElraRia.Audio119443.PlaylistManager.action.SAVE", null, this, Audio119443_PlaylistManager.class);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119443_playlist.json");
      Audio119443_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stops the blinker and leaves the time label visible. It runs whenever playback leaves the
    * paused state and in onStop.
    */
   private void startTitleBlink() {
      if(this.titleBlinker != null && this.currentTimeView != null) {
         this.titleBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * A row tap plays that row through playTrack; negative positions are ignored.
    */
   @Override
   public final void onItemClick(final int position) {
      if(position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Each entry carries the track position as item id and the action as group id (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. An
    * invalid position gets no entries at all.
    */
   @Override
   public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio119443_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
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

   /**
    * Request code 50 comes back from the write-settings screen. The pending request resumes only
    * if access is now granted and both pending fields are still set; when access is still denied
    * the fields are cleared.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
               this.applyRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play gives the playlist to the service and plays the current
    * index, or 0 without a playlist. Prev and next go through the service when it plays this
    * playlist and otherwise only move the local cursor. Shuffle toggles between its two modes;
    * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = 0;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }

               intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
               String toastMessage = this.getString(R.string.audio_shuffle_is_on);
               this.setShuffleMode(mode, toastMessage);
            } else {
               Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
               String toastMessage = this.getString(R.string.audio_shuffle_is_off);
               this.setShuffleMode(mode, toastMessage);
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case ONE_TRACK:
               Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
               String toastMessage = this.getString(R.string.repeating_all_songs);
               this.setRepeatMode(mode, toastMessage);
               break;
            case ALL_TRACKS:
               Playlist.RepeatMode mode2 = Playlist.RepeatMode.OFF;
               String toastMessage2 = this.getString(R.string.repeat_is_off);
               this.setRepeatMode(mode2, toastMessage2);
            default:
               break;
            case OFF:
               Playlist.RepeatMode mode3 = Playlist.RepeatMode.ONE_TRACK;
               String toastMessage3 = this.getString(R.string.repeating_current_song);
               this.setRepeatMode(mode3, toastMessage3);
            }
         }
      }

   }

   /**
    * Reads the item id as the track position and the group id as the action; -1 or an unknown
    * group goes to the superclass. Groups 1 to 3 pass through settings access and then storage
    * permission before setRingtone, 4 shares, 6 fetches track info, and 11 to 19 drive downloads,
    * playback and the cache. A handled group returns true even when its checks stop it quietly.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackPosition = item.getItemId();
      if(trackPosition != -1) {
         int groupId = item.getGroupId();
         AudioItem contextItem;
         switch(groupId) {
         case 1:
            if(this.ringtoneAllowed) {
               if(this.canWriteSettings()) {
                  this.applyRingtoneWithPermission(1, trackPosition);
               } else {
                  this.requestSettingsPermission(1, trackPosition);
               }
            }
            break;
         case 2:
            if(this.notificationAllowed) {
               if(this.canWriteSettings()) {
                  this.applyRingtoneWithPermission(2, trackPosition);
               } else {
                  this.requestSettingsPermission(2, trackPosition);
               }
            }
            break;
         case 3:
            if(this.alarmAllowed) {
               if(this.canWriteSettings()) {
                  this.applyRingtoneWithPermission(3, trackPosition);
               } else {
                  this.requestSettingsPermission(3, trackPosition);
               }
            }
            break;
         case 4:
            if(this.shareAllowed) {
               Intent sendIntent = null;
               if(this.playlist != null) {
                  contextItem = this.playlist.getItem(trackPosition);
                  if(contextItem != null) {
                     String shareText = this.describeTrack(contextItem);
                     if(shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, new Object[]{ThemeResolver.getName(this, this.appThemeId)});
                     }

                     sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               contextItem = this.playlist.getItem(trackPosition);
               if(contextItem != null) {
                  // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                  // pick and start the fetch.
                  this.pendingItem = contextItem;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               contextItem = this.playlist.getItem(trackPosition);
               if(contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                  // Download, then play. Both PendingIntents get new request codes from
                  // IdGenerator, since getService with flags 0 would otherwise hand back an
                  // earlier equal PendingIntent with its old extras. The play intent carries the
                  // track, playlist id, manager prefix, title and a PendingIntent that reloads the
                  // playlist file. With the cache service bound it downloads directly, otherwise
                  // through a DOWNLOAD intent with AUTOPLAY true.
                  int requestCode = IdGenerator.next();
                  Playlist pendingPlaylist = this.playlist;
                  String pendingTrackTitle = contextItem.title;
                  Intent serviceIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                  serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackPosition);
                  serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                  if(pendingPlaylist != null) {
                     serviceIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", pendingPlaylist.id);
                  }

                  serviceIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119443_PlaylistManager.getActionPrefix());
                  if(pendingTrackTitle != null && !pendingTrackTitle.isEmpty()) {
                     serviceIntent.putExtra("com.ElraRia.extra.TITLE", pendingTrackTitle);
                  }

                  Intent loadIntent = Audio119443_PlaylistManager.createLoadIntent(this, "Audio119443_playlist.json");
                  PendingIntent playlistLoadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                  serviceIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);
                  PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                  if(pending != null) {
                     if(this.cacheService != null) {
                        this.cacheService.downloadWithOptions(contextItem.uri, false, true, pending);
                     } else {
                        Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", contextItem.uri);
                        downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pending);
                        this.startService(downloadIntent);
                     }

                     getEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only, with no playback afterwards; downloadable, non-live tracks only.
         case 12:
            if(this.playlist != null) {
               contextItem = this.playlist.getItem(trackPosition);
               if(contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.downloadFile(contextItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", contextItem.uri);
                     downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               contextItem = this.playlist.getItem(trackPosition);
               if(contextItem != null) {
                  this.cacheService.cancelDownload(contextItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            this.playTrack(trackPosition);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         // Pause (16) and stop (17) act only when the chosen row is the current track of the
         // playlist the service holds.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackPosition)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackPosition)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            break;
         // Rewinds a track to 0. For the playing track the service also seeks, and with a cache
         // service the stored position is zeroed. Without a cache service a non-current track is
         // left alone and the list is not redrawn.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackPosition)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setItemPosition(this.playlist.getUri(trackPosition), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setItemPosition(this.playlist.getUri(trackPosition), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached file, directly or through a DELETE intent when the cache service is
         // not bound.
         case 19:
            if(this.playlist != null) {
               contextItem = this.playlist.getItem(trackPosition);
               if(contextItem != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(contextItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", contextItem.uri);
                     this.startService(deleteIntent);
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
    * Order matters: the controls are inflated from the ViewStub before listeners are set,
    * trackList exists before refreshTrackList can run, and saved state is read before choosing how
    * to obtain the playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio119443_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID leaves the inflated root with the id from its own layout rather than
         // the stub's.
         controlsStub.setInflatedId(View.NO_ID);
         // If inflation yields no view, the stub is hidden.
         View controls = controlsStub.inflate();
         if(controls == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.next);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      // Tells RecyclerView that item changes do not change its own size, so adapter updates skip a
      // full relayout.
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      if(this.appThemeId == -1) {
         this.appThemeId = ThemeResolver.resolve(this);
      }

      boolean savedTrackInfo;
      if(savedInstanceState != null) {
         // savedTrackInfo is true when dialog 2 was showing or a fetch was under way; it chooses
         // maxAge below.
         savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = savedTrackInfo;
         this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            savedTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         savedTrackInfo = false;
      }

      Intent intentObj = this.getIntent();
      // The autoplay index is read only on a fresh start, so a recreation does not play it again.
      if(intentObj != null && savedInstanceState == null) {
         this.autoPlayTrack = intentObj.getIntExtra("AutoPlayTrack", -1);
         intentObj.getBooleanExtra("fromNotification", false);
      }

      this.shouldPlayFirst = false;
      // When the manager is idle, an expandable playlist is loaded from its file; any other is
      // built here from the four resource arrays and shown at once. When the manager is busy, its
      // broadcast will deliver the playlist, and the spinner runs while it is expanding.
      if(!Audio119443_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119443_track_types, R.array.Audio119443_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            // maxAge is 86400000 ms (24 hours) normally, and 0 when track info was showing or
            // loading.
            long maxAge = !this.showingTrackInfo && !savedTrackInfo?86400000L:0L;
            this.loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio119443/playlist_108";
            expander = expander.fromResources(this, R.array.Audio119443_track_files, R.array.Audio119443_track_titles, R.array.Audio119443_track_descriptions, R.array.Audio119443_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshTrackList();
         }
      } else {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119443_track_types, R.array.Audio119443_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         if(Audio119443_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpin();
         }
      }

      // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys on this screen change music
      // volume.
      this.setVolumeControlStream(3);
      LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
      WindowManager wm = (WindowManager)this.getSystemService("window");
      Display display = wm.getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies one.
      this.applyToolbarColors(-1);
   }

   /**
    * Managed dialogs: 2 is the track info dialog, built once and refilled by onPrepareDialog; 3 is
    * the spinning progress dialog shown while info loads. Each finished fetch calls
    * removeDialog(3), so the next showDialog(3) builds a new progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
               Audio119443.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio119443.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running task and forgets the pending item;
         // with no task the dialog simply closes.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio119443.this.infoLoadTask != null) {
                  Audio119443.this.infoLoadTask.cancel(true);
                  Audio119443.this.infoLoadTask = null;
                  Audio119443.this.pendingItem = null;
                  Audio119443.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * The share item becomes an always-shown action only if shareActionAllowed. The refresh item
    * exists only while needRefresh is set, and a spinner requested before the menu existed starts
    * now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareActionAllowed) {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.startRefreshSpin();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
   }

   /**
    * Cancels a running info fetch and drops the service reference; unbinding already happened in
    * onStop.
    */
   @Override
   public void onDestroy() {
      if(this.infoLoadTask != null) {
         this.infoLoadTask.cancel(true);
         this.infoLoadTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handled items return true. The shuffle items return false so the superclass sees them too,
    * and the repeat items return false when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
         break;
      case R.id.refresh:
         // The scroll position is saved before the expansion replaces the list, and
         // refreshTrackList restores it.
         this.saveListPosition();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         result = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         } else {
            result = false;
         }
         break;
      // Share text comes from the service's now-playing text when it has a track, plus the uri for
      // remote items. Otherwise it comes from the playlist's current track through describeTrack.
      case R.id.share:
         String contentToShare = "";
         AudioItem item1;
         if(this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               contentToShare = this.getString(R.string.listening_to, new Object[]{title});
            }

            item1 = this.audioService.getCurrentItem();
            if(item1 != null && item1.isRemote()) {
               if(contentToShare.length() > 0) {
                  contentToShare = contentToShare + " ";
               }

               contentToShare = contentToShare + item1.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            item1 = this.playlist.getCurrentItem();
            contentToShare = this.describeTrack(item1);
         }

         // Reached when neither branch produced text, for example with no service track and no
         // current index; the app name from ThemeResolver is shared instead.
         if(contentToShare.length() == 0) {
            contentToShare = this.getString(R.string.listening_to, new Object[]{ThemeResolver.getName(this, this.appThemeId)});
         }

         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", contentToShare);
         this.startActivity(intent);
         result = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         result = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         result = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         result = true;
         break;
      default:
         result = false;
      }

      if(!result) {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   /**
    * Stores the list position each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * Dialog 2 is filled from the cached trackInfo fields, each section shown only when its text is
    * non-empty. Dialog 3 starts the fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               String titleText;
               // An empty or null title shows the no-title string.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText = this.trackInfoTitle;
               } else {
                  titleText = this.getString(R.string.track_has_no_title);
               }

               titleView.setText(titleText);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistView != null) {
                  artistView.setText(this.trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistView != null) {
                  artistView.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumView != null) {
                  albumView.setText(this.trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumView != null) {
                  albumView.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearView != null) {
                  yearView.setText(this.trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearView != null) {
                  yearView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastView != null) {
                  shoutcastView.setText(this.trackInfoShoutcast);
                  shoutcastView.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastView != null) {
                  shoutcastView.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionView != null) {
                  descriptionView.setText(this.trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog has laid out the description
                  // text.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio119443.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         // Live streams use Downloader for stream metadata. A uri equal to lastBadUrl skips the
         // fetch and shows an empty result at once.
         final AudioItem item = this.pendingItem;
         if(item != null) {
            final AudioItem finalItem;
            if(item.type.isLiveStream()) {
               if(this.isNewUrl(item.uri)) {
                  this.pendingItem = item;
                  finalItem = item;
                  Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                     @Override
                     public final void onDownloaded(DownloadResult result) {
                        Audio119443.this.showTrackInfo(finalItem, result);
                     }

                     @Override
                     public final void onError(String url, int code) {
                        // An unreachable server (-1) or a malformed URL (-3) is kept, so that
                        // stream is not asked again.
                        if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                           Audio119443.this.lastBadUrl = url;
                        }
                     }
                  };
                  Downloader task = new Downloader(listener);
                  this.infoLoadTask = task;
                  String fromUri = item.uri;
                  task.execute(new String[]{fromUri});
               } else {
                  this.showTrackInfo(item, DownloadResult.empty());
               }
            } else {
               this.pendingItem = item;
               finalItem = item;
               TrackInfoListener listener = new TrackInfoListener() {
                  @Override
                  public final void onTrackInfo(TrackInfo trackInfo) {
                     // Dialog 3 goes before dialog 2 shows. Without tags (null) the artist,
                     // album and year are cleared.
                     Audio119443.this.infoLoadTask = null;
                     Audio119443.this.pendingItem = null;
                     Audio119443.this.removeDialog(3);
                     Audio119443.this.trackInfoTitle = finalItem.title;
                     Audio119443.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                     Audio119443.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                     Audio119443.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                     Audio119443.this.trackInfoShoutcast = "";
                     Audio119443.this.trackInfoDescription = finalItem.description;
                     Audio119443.this.trackInfoScrollY = 0;
                     Audio119443.this.showingTrackInfo = true;
                     Audio119443.this.showDialog(2);
                  }
               };
               // Assets sit under the playlist folder when one is set: folder "music" and uri
               // "a.mp3" give "music/a.mp3". If the asset cannot be opened, the info dialog still
               // opens with only the title and description.
               if(item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  this.infoLoadTask = task;

                  try {
                     String fromUri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        fromUri = folder + "/" + fromUri;
                     }

                     AssetFileDescriptor assetFd = this.getAssets().openFd(fromUri);
                     task.execute(new AssetFileDescriptor[]{assetFd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoLoadTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio119443.this.showTrackInfo(item, DownloadResult.empty());
                           }
                        });
                     }
                  }
               } else {
                  // Items that are neither live streams nor assets are read from their uri by
                  // RemoteInfoTask.
                  RemoteInfoTask task = new RemoteInfoTask(listener);
                  this.infoLoadTask = task;
                  String fromUri = item.uri;
                  task.execute(new String[]{fromUri});
               }
            }
         } else if(this.handler != null) {
            // With no pending item, such as dialog 3 prepared after its item was lost, the dialog
            // closes and a toast reports the failure.
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio119443.this.removeDialog(3);
                  Toast.makeText(Audio119443.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
               }
            });
         }
      }

   }

   /**
    * Checks the submenu entry for the current modes; any shuffle mode other than SEQUENTIAL counts
    * as on.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      MenuItem checkedItem;
      SubMenu subMenu;
      if(menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            int menuItemId = R.id.shuffle_mode_off;
            if(this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
               menuItemId = R.id.shuffle_mode_on;
            }

            checkedItem = subMenu.findItem(menuItemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int menuItemId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               menuItemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               menuItemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            checkedItem = subMenu.findItem(menuItemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from applyRingtoneWithPermission, and a grant sets the ringtone for
    * pendingTrackIndex as type 1, 2 or 4. The pending fields are cleared for every request code,
    * granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * An expandable playlist is reloaded according to the manager's stored status: EXPANDED starts
    * another expansion, SAVED a load with a one-day maxAge, and any other status does nothing
    * here.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdLoader.reset();
         PlaylistStatus status = Audio119443_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate restores. The scroll offset is read from the live dialog only while it
    * shows; otherwise the last stored offset is kept.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds AudioService unless it is bound or binding, and AudioCacheService unless bound, then
    * registers each of the three local receivers once and refreshes the controls. Binding here and
    * unbinding in onStop keep both connections limited to the visible period.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindPending) {
         // bindPending is set before bindService, so a second onStart before the connection
         // arrives does not bind again.
         this.bindPending = true;
         Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.cacheBound) {
         this.bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
         filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
         filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
         filter.addAction("com.ElraRia.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ElraRia.Audio119443.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updatePlayerUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels cache
    * sync, unbinds, unregisters, and drops cached views so the next onStart looks them up again.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio119443_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindPending = false;
      }
      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // titleView and seekBar are cleared so the next onStart finds them again and rewrites the
      // title.
      this.titleView = null;
      this.seekBar = null;
      this.startTitleBlink();
      this.stopRefreshSpin();
   }

   /**
    * A vibrantColor of -1 means there is no swatch color, and the panel background stays as it
    * was. mutedColorAlpha goes to applyToolbarColors, where -1 means resolve from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int mutedColorAlpha) {
      if(vibrantColor != -1) {
         this.toolbarColor = vibrantColor;
         LinearLayout controlPanel = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlPanel != null) {
            controlPanel.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(mutedColorAlpha);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Worker-thread pass that brings each track's cache entry in line with the files on disk and
    * the player state, and returns whether anything changed. With a service it also starts queued
    * downloads, marks leftover PLAYING or STREAMING entries STOPPED and writes the current track's
    * state; without one it checks only the cached flag. It reads owner's fields from the worker
    * thread and checks isCancelled between items.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio119443 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = owner.playlist;
         AudioService audioService = owner.audioService;
         boolean changed = false;
         if(playlist != null && owner.cacheService != null) {
            // A downloaded mark is kept only while the file is present.
            boolean networkActive = NetworkState.isDownloadAllowed();
            if(audioService != null) {
               boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service holds another playlist, sameList is false, so the status block
               // further down never runs.
               AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               changed = false;

               for(int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     boolean currentTrack = item.matches(currentItem);
                     if(owner.cacheService.isItemDownloaded(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        // A flagged entry stays flagged only with the file present.
                        // Otherwise the flag is cleared.
                        if(cacheItem.cached) {
                           if(!owner.isCachedFilePresent(cacheItem.fileName)) {
                              owner.cacheService.setItemCached(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(owner.isCachedFilePresent(cacheItem.fileName)) {
                              owner.cacheService.setItemCached(url, true);
                           } else {
                              owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState cacheItemState = cacheItem.state;
                        // Queued entries download only while NetworkState allows it and the item
                        // is downloadable and not live.
                        if(networkActive && cacheItemState == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              owner.cacheService.downloadFile(item.uri);
                           }
                        } else if((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!sameList || !currentTrack)) {
                           owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track gets STREAMING or PLAYING while playing and PAUSED while
                     // paused; in any other service state nothing is written.
                     if(sameList && currentTrack) {
                        if(audioService.isPlaying()) {
                           if(audioService.isStreaming()) {
                              owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           } else {
                              owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }

                           changed = true;
                        } else if(audioService.isPaused()) {
                           owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the cached flag is reconciled; entries already correct
               // continue without setting changed.
               int count = playlist.size();
               changed = false;

               for(int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     if(owner.cacheService.isItemDownloaded(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        if(cacheItem.cached) {
                           if(owner.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }

                           owner.cacheService.setItemCached(url, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(owner.isCachedFilePresent(cacheItem.fileName)) {
                              owner.cacheService.setItemCached(url, true);
                           } else {
                              owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(playlist != null) {
            AudioCacheService service = owner.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread; the list is redrawn only when the pass changed something and was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!isCancelled() && changed && owner.trackList != null) {
            RecyclerView.Adapter adapter = owner.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Acts on AudioService broadcasts only while the service plays this playlist, so events about
    * another playlist leave these controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio119443.this.isPlayingCurrentPlaylist()) {
            if("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
               intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
               // valueOf throws when the state extra is absent or names an unknown state.
               AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
               switch(newState) {
               // Preparing shows the pause button and resets progress, Stopped resets and blanks a
               // real title, Playing does a full refresh, and Paused starts the blinking. After
               // any state change the list is redrawn.
               case Preparing:
                  if(Audio119443.this.audioService != null) {
                     Audio119443.this.setTrackTitle(Audio119443.this.audioService.getNowPlayingText());
                  }

                  Audio119443.this.updatePlayPauseButtons(true);
                  Audio119443.this.startTitleBlink();
                  if(Audio119443.this.seekBar != null) {
                     Audio119443.this.seekBar.setProgress(0);
                  }

                  Audio119443.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  if(Audio119443.this.seekBar == null) {
                     Audio119443.this.seekBar = (SeekBar)Audio119443.this.findViewById(R.id.seekbar);
                  }

                  if(Audio119443.this.seekBar != null) {
                     Audio119443.this.seekBar.setProgress(0);
                  }

                  Audio119443.this.setCurrentTime("0:00");
                  Audio119443.this.updatePlayPauseButtons(false);
                  Audio119443.this.startTitleBlink();
                  if(Audio119443.this.statusText != null && !Audio119443.this.statusText.equals(Audio119443.this.getString(R.string.no_track))) {
                     Audio119443.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio119443.this.updatePlayerUi();
                  Audio119443.this.updatePlayPauseButtons(true);
                  Audio119443.this.startTitleBlink();
                  break;
               case Paused:
                  Audio119443.this.updatePlayPauseButtons(false);
                  if(Audio119443.this.titleBlinker != null) {
                     Audio119443.this.titleBlinker.start();
                  }
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio119443.this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio119443.this.seekBar != null) {
                  int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                  Audio119443.this.seekBar.setProgress(position);
                  Audio119443.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty text becomes the no-track string. Non-empty text is blanked while the
               // service is stopped and a real title is on screen, in line with the Stopped
               // handling above.
               String displayString = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
               if(displayString != null && displayString.length() != 0) {
                  if(Audio119443.this.audioService != null && Audio119443.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio119443.this.statusText != null && !Audio119443.this.statusText.equals(Audio119443.this.getString(R.string.no_track))) {
                     displayString = "";
                  }
               } else {
                  displayString = Audio119443.this.getString(R.string.no_track);
               }

               Audio119443.this.setTrackTitle(displayString);
            } else if("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
               ;
            } else if("com.ElraRia.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
               if(message != null) {
                  Audio119443.this.setTrackTitle(message);
               }
            }

         }
      }
   }

   /**
    * Adopts playlists the manager has finished. For LOADED and EXPANDED the new playlist keeps the
    * stored modes, syncs with the service and refreshes the list. NOT_LOADED starts an expansion,
    * and an ERROR carrying ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean reattach;
         if("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // reattach is decided against the old playlist, before it is replaced: true when the
            // service had no playlist or the same one.
            if(Audio119443.this.audioService != null && (Audio119443.this.audioService.getPlaylist() == null || Audio119443.this.audioService.getPlaylist().isSamePlaylist(Audio119443.this.playlist))) {
               reattach = true;
            } else {
               reattach = false;
            }

            Playlist.RepeatMode repeatMode = Audio119443.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio119443.this.getShuffleMode();
            Playlist tempPlaylist = Audio119443_PlaylistManager.getCurrentPlaylist();
            if(tempPlaylist != null) {
               Audio119443.this.playlist = tempPlaylist;
               Audio119443.this.playlist.repeatMode = repeatMode;
               Audio119443.this.playlist.shuffleMode = shuffleMode;
               Audio119443.this.syncServicePlaylist(Audio119443.this.playlist);
               Audio119443.this.refreshTrackList();
               Audio119443.this.updateShuffleIcon(Audio119443.this.getShuffleMode());
               Audio119443.this.updateRepeatIcon(Audio119443.this.getRepeatMode());
               // A loaded playlist is written back to its file through the manager.
               Audio119443.this.savePlaylist();
               if(reattach) {
                  Audio119443.this.audioService.setPlaylist(Audio119443.this.playlist);
                  Audio119443.this.audioService.startPosition = 0;
               }

               Audio119443.this.updatePlayerUi();
               if(Audio119443.this.audioService != null && Audio119443.this.isPlayingCurrentPlaylist() && Audio119443.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio119443.this.titleBlinker != null) {
                  Audio119443.this.titleBlinker.start();
               }
            }
         } else if("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio119443.this.expandPlaylist();
         } else if("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio119443.this.audioService != null && (Audio119443.this.audioService.getPlaylist() == null || Audio119443.this.audioService.getPlaylist().isSamePlaylist(Audio119443.this.playlist))) {
               reattach = true;
            } else {
               reattach = false;
            }

            Playlist.RepeatMode repeatMode = Audio119443.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio119443.this.getShuffleMode();
            Playlist tempPlaylist = Audio119443_PlaylistManager.getCurrentPlaylist();
            if(tempPlaylist != null) {
               Audio119443.this.playlist = tempPlaylist;
               Audio119443.this.playlist.repeatMode = repeatMode;
               Audio119443.this.playlist.shuffleMode = shuffleMode;
               Audio119443.this.syncServicePlaylist(Audio119443.this.playlist);
               Audio119443.this.refreshTrackList();
               Audio119443.this.updateShuffleIcon(Audio119443.this.getShuffleMode());
               Audio119443.this.updateRepeatIcon(Audio119443.this.getRepeatMode());
               if(reattach) {
                  Audio119443.this.audioService.setPlaylist(Audio119443.this.playlist);
                  Audio119443.this.audioService.startPosition = 0;
               }
            }

            // The spinner stops even when the manager held no playlist.
            Audio119443.this.stopRefreshSpin();
         } else if("com.ElraRia.Audio119443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            ;
         } else if("com.ElraRia.Audio119443.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
            if(statusString != null) {
               // valueOf throws for an unknown status name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio119443.this.stopRefreshSpin();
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
         if(!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ElraRia.SetRingtoneService.ERROR".equals(action);
         }

      }
   }
}
