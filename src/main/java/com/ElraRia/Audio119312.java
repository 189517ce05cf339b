/*
 * Shows a playlist of audio tracks in a list with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback by sending intents to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers local receivers, and onStop
 * undoes all of it. Playback state, position, now-playing text and the playlist manager's load,
 * expand and save results come back as broadcasts and update the views. Expandable playlists go
 * through Audio119312_PlaylistManager, with its static current-playlist slot as the hand-over,
 * while other playlists are built straight from resource arrays. Row context menus set ringtones
 * after permission checks, share, show track details through managed dialogs and manage cached
 * downloads, and CacheSyncTask reconciles cache records with files and with the service.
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
 * Serves as the click listener for the bar buttons and as the adapter's item-click and
 * context-menu listener, so taps on the bar, taps on rows and long-press menus all come back into
 * this class.
 */
public class Audio119312 extends AndromoActivity
			implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is left to the shared checker, called with the fixed
		// key "material".
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio119312_activity_title );
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event". It reads no instance
	 * state, so it is static.
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 means not yet resolved. onCreate resolves it once through ThemeResolver, and both share
	 * actions use it to get a name when there is no track text.
	 */
	int themeId = -1;
	private int toolbarColor;

	private Playlist playlist;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
	 * dialog's ScrollView and onCreate restores it. onPrepareDialog scrolls back to it, and
	 * freshly fetched info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * When true, the next place where both the playlist and the service are available plays track
	 * 0 and clears the flag. Those places are refreshList and onServiceConnected, and onCreate
	 * starts the flag at false.
	 */
	private boolean pendingRefresh;
	/**
	 * Index of a track to start once playlist and service are both ready, or -1 for none. It comes
	 * from the launching intent or the saved state and is reset to -1 once served, so it plays at
	 * most once.
	 */
	private int autoPlayTrack = -1;

	private static boolean autoStartEnabled = true;

	/**
	 * The first gates the share entry of each row's context menu, and onContextItemSelected checks
	 * it again before acting. The second keeps or removes the share item of the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each flag adds its entry in onCreateItemContextMenu and allows the matching group in
	 * onContextItemSelected, so with these values the ringtone, notification and alarm entries are
	 * not offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	// Request code and playlist position of a ringtone request that is waiting for a permission.
	private int pendingPermissionRequest = -1;
	private int pendingItemPosition = -1;

	/**
	 * Assigned in onCreate without a null check. playTrack, updateSeekBar, onClick and the
	 * receivers call getAdapter() on it directly, so they rely on onCreate having found the view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved across recreation. onCreateOptionsMenu reads it and otherwise removes the item and
	 * drops refreshMenuItem.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so that
	 * onCreateOptionsMenu can show the spinner once the item exists. It is saved across recreation
	 * as StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * Set from Playlist.isExpandable for the track type and file arrays. It chooses between the
	 * manager's load, expand and save path and building the playlist directly from resources. It
	 * also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing.
	 * updateSeekBar and the service receiver compare it with the no_track string, and it is saved
	 * as StatusText.
	 */
	private String statusText;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast reuses this one Toast, so quick successive messages replace the shown text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Both start as 0xdfffffff (alpha 0xdf, white), and applyToolbarColors replaces them.
	 * activeColor tints the controls and the indicators that are on; inactiveColor tints the
	 * shuffle and repeat indicators when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true only from onServiceConnected until onStop or a disconnect.
	 * bindRequested marks a bindService call already made, so onStart and playTrack do not bind
	 * twice while a connection is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistLoader playlistLoader;
	/**
	 * URL of the last live stream whose listing failed with a connection or URL error. isNewUrl
	 * compares against it, and it is saved across recreation. It is volatile so that a write made
	 * from a download callback on another thread is seen.
	 */
	volatile String lastBadUrl;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The running cache reconciliation. A new one is created on each cache service connection, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean titleBlinkVisible = false;
	/**
	 * Created together with the activity, so it is tied to the main looper and anything posted to
	 * it runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	private boolean cacheServiceBound;

	/**
	 * Ids for the managed dialogs. 2 shows the gathered track details and 3 is the progress dialog
	 * shown while they are fetched. onCreateDialog builds each one, and onPrepareDialog fills it
	 * on every show.
	 */
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog. showingTrackInfo is true while that dialog is up and is saved, so the
	 * dialog comes back after recreation.
	 */
	View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Texts for the track info dialog, set just before showDialog(SHOW_TRACK_INFO_DIALOG). A null
	 * or empty value hides its section. All six are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched and the task fetching them. Both are cleared when
	 * the result arrives, on cancel, and in onDestroy (where only the item is cleared). The item
	 * is saved, so the fetch starts again after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	// Blinks the current time while playback is paused.
	private Blinker blinkHandler = new Blinker( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				// titleBlinkVisible starts false, so the first tick hides the time and each later
				// tick flips it.
				int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility( visibility );
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	} );

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder carries a reference to the service. The steps below check audioService
			// for null before calling it.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The bar is updated first, so position, title and play/pause reflect whatever the
			// service is already doing.
			updateSeekBar();
			if ( audioService != null &&
				isCurrentPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinkHandler != null )
					blinkHandler.start();
			}

			// There are three cases. A service with no tracks takes this playlist without playing
			// it. A service holding the same playlist has its instance adopted here. A service
			// holding a different playlist is left alone and keeps playing.
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}
				else if ( playlist.isSamePlaylist( servicePlaylist ) )
				{
					// After this both sides share one Playlist object, so index and state changes
					// made by the service show directly in the list.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( servicePlaylist );
				}

				// A requested track takes precedence over pendingRefresh, and both are cleared, so
				// a later reconnect does not restart playback.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if ( pendingRefresh )
				{
					playTrack( 0 );
					pendingRefresh = false;
				}
			}

			// The icons use the saved modes, which take precedence over the playlist's and the
			// service's.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache service is given its current file and asked to merge and delete the
			// activity's own cache file before the sync task starts, so the task works on the
			// combined data.
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteCache( "Audio119312_cache.dat" );
			// activity is set before execute because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119312.this;
			cacheSyncTask.execute();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Refreshes the seek bar and the current time once, then reposts itself every 1000 ms only
	 * while the service is playing. Pause or stop ends the loop, and updateSeekBar starts it
	 * again.
	 */
	Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
				return;

			if ( seekBar != null )
			{
				// The position uses the same unit as the bar's maximum, which is the service's
				// duration. -1 means no position and shows 0:00.
				int position = audioService.getPosition();
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( prettyTime( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}

				if ( audioService.isPlaying() )
					seekBar.postDelayed( seekBarUpdater, 1000L );
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then artist, album and year in parentheses
	 * joined by ", ", then the uri for remote items. For example, title "Intro" with album "Live",
	 * year "1999" and no artist gives "Intro (Live, 1999)". An untitled item yields its uri alone
	 * and a null item an empty text. Every result is wrapped by the listening_to string.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasArtist || hasAlbum || hasYear )
				{
					text = title + " (";
					if ( hasArtist )
					{
						text += artist;
						if ( hasAlbum )
							text += ", " + album;
						if ( hasYear )
							text += ", " + year;
					}
					else if ( hasAlbum )
					{
						text += album;
						if ( hasYear )
							text += ", " + year;
					}
					else if ( hasYear )
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = title;
				}

				// The uri is appended only when there is a title, since an untitled item already
				// uses the uri as its whole text.
				if ( item.isRemote() )
				{
					if ( text.length() > 0 )
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				String location = item.uri;
				if ( location != null && location.length() > 0 )
					text = item.uri;
			}
		}

		return getString( R.string.listening_to, text );
	}

	// Sets a ringtone, notification sound or alarm sound from a playlist item
	// once the permission to write external storage is granted.
	private void setRingtoneWithPermission( int permissionRequest, int itemPosition )
	{
		// The request and position are stored before any branch, because the rationale dialog and
		// the permission result both finish later and read them from these fields.
		pendingPermissionRequest = permissionRequest;
		pendingItemPosition = itemPosition;
		// Writing the sound file needs external storage. Without the grant this method either
		// explains and asks, or asks directly, and then returns, so codes 1, 2 and 3 come back in
		// onRequestPermissionsResult.
		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// showConfirmDialog gives both buttons the same listener, so the switch on which
				// tells yes from no. No and cancel drop the pending request.
				showConfirmDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions( Audio119312.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest );
										break;

									default:
										pendingPermissionRequest = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingPermissionRequest = -1;
								pendingItemPosition = -1;
							}
						} );
				return;
			}

			ActivityCompat.requestPermissions( this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest );
			return;
		}

		// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. The
		// same numbers serve as context-menu group ids and as permission request codes.
		switch ( permissionRequest )
		{
			case 1:
				setRingtoneForItem( itemPosition, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setRingtoneForItem( itemPosition, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setRingtoneForItem( itemPosition, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}

		// The request has been served here, and any other code does nothing, so both fields are
		// reset.
		pendingPermissionRequest = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the playlist file, passing maxAge in milliseconds
	 * under the MAX_AGE_MILLISECS extra (86400000 is 24 hours). The answer is handled by
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent(
			"com.ElraRia.Audio119312.PlaylistManager.action.LOAD"
			,null
			,this
			,Audio119312_PlaylistManager.class
		);
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119312_playlist.json" );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Turns a fetch result into the dialog texts. The task and pending item are cleared first, so
	 * the progress dialog's cancel listener has nothing left to cancel. The dialog work is then
	 * posted to the handler so that it runs on the UI thread whichever thread calls this method.
	 */
	private void showTrackInfo( final AudioItem item, final DownloadResult result )
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				// This runs on the UI thread.
				@Override
				public void run()
				{
					removeDialog( GET_TRACK_INFO_DIALOG );

					final String title;
					final String shoutcast;

					// DownloadResult.empty() is compared by identity, as the marker for no
					// details. Both it and null show only the item title with no stream section.
					if ( result != null && result != DownloadResult.empty() )
					{
						final String newLine = System.getProperty( "line.separator" );
						// A song title is added after two line breaks. For example, "Radio" and
						// "Tune" give "Radio", a blank line, then "Tune".
						title = result.getSongTitle().length() > 0 ? ( item.title + newLine + newLine + result.getSongTitle() ) : item.title;

						final String status = getString( result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline );

						final String currentListeners = getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners );
						final String peakListeners = getString( R.string.metadata_peak_listeners, result.peakListeners );
						final String maxListeners = getString( R.string.metadata_max_listeners, result.maxListeners );
						final String bitrate = getString( R.string.metadata_bitrate, result.bitrate );
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate.
						shoutcast = status
							+ newLine + currentListeners
							+ newLine + peakListeners
							+ newLine + maxListeners
							+ newLine + bitrate;
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}

					Audio119312.this.trackInfoTitle = title;
					Audio119312.this.trackInfoShoutcast = shoutcast;

					// A stream listing carries no tags, so artist, album and year are blanked and
					// onPrepareDialog hides those sections.
					Audio119312.this.trackInfoArtist = "";
					Audio119312.this.trackInfoAlbum = "";
					Audio119312.this.trackInfoYear = "";
					Audio119312.this.trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog( SHOW_TRACK_INFO_DIALOG );

					isNewUrl( item.uri );
				}
			} );
		}
	}

	/**
	 * Only SHUFFLE keeps the current drawable and takes activeColor. SEQUENTIAL resets the
	 * drawable and takes inactiveColor, and any other mode does the same and returns early.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			int color;
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = this.inactiveColor;
					break;

				case SHUFFLE:
					color = this.activeColor;
					break;

				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's, updates the icon, saves
	 * the mode under PLAYLIST_MODE and shows the toast if one is given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		AudioService audioService = this.audioService;
		Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( oldPlaylist != null )
		{
			oldPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's list is shuffled only when there is no local playlist or
				// hasSameOrder reports a different order. This way a list that is shared with this
				// one, or matches it, is not shuffled a second time.
				if ( playlist == null || oldPlaylist.hasSameOrder( playlist ) == false )
					oldPlaylist.shuffle();
			}
		}

		updateShuffleIcon( shuffleMode );

		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				// name() is stored so that getSavedShuffleMode can rebuild the mode with valueOf.
				// commit() writes synchronously before returning.
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			int color;
			// ONE_TRACK switches to its own drawable, while ALL_TRACKS and OFF share the plain
			// repeat drawable and differ only in colour.
			switch ( repeatMode )
			{
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = this.inactiveColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = this.activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = this.activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * The service is told first and then this playlist, so both agree before the icon and the
	 * saved REPEAT_MODE are updated.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
	{
		AudioService audioService = this.audioService;
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		updateRepeatIcon( repeatMode );

		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	/**
	 * Yes and no share one listener, so callers must switch on which. Dismissing with back or an
	 * outside touch goes to cancelCallback instead.
	 */
	private void showConfirmDialog( final String message,
									final DialogInterface.OnClickListener callback,
									final DialogInterface.OnCancelListener cancelCallback )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, callback)
			.setNegativeButton(android.R.string.no, callback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while isPlaying is true and the
	 * service is on this playlist, so playback of another playlist still shows play here. Both
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		final boolean thisIsPlaying = isPlaying && isCurrentPlaylistPlaying();
		if ( this.playButton == null )
			this.playButton = (ImageButton) findViewById( R.id.play );

		if ( this.playButton != null )
		{
			if ( thisIsPlaying )
				this.playButton.setVisibility( View.GONE );
			else
				this.playButton.setVisibility( View.VISIBLE );
		}

		if ( this.pauseButton == null )
			this.pauseButton = (ImageButton) findViewById( R.id.pause );

		if ( this.pauseButton != null )
		{
			if ( thisIsPlaying )
				this.pauseButton.setVisibility( View.VISIBLE );
			else
				this.pauseButton.setVisibility( View.GONE );
		}
	}

	private boolean isNewUrl( String url )
	{
		// False for null and for the URL that failed last, so a listing known to fail is not
		// fetched again.
		return url != null && url.equals( lastBadUrl ) == false;
	}

	private static String prettyTime( int milliseconds )
	{
		return TimeFormatter.format( milliseconds );
	}

	/**
	 * Used when canWriteSystemSettings is false. It opens the system screen for the hard-coded
	 * package URI with request code 50. onActivityResult then checks again and resumes through
	 * setRingtoneWithPermission with the stored code and position.
	 */
	private void requestWriteSettingsPermission( final int requestCode, final int itemPosition )
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingItemPosition = itemPosition;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.ElraRia" ) );
							startActivityForResult( intent, 50 );
							break;
						}

						default:
							pendingPermissionRequest = -1;
							pendingItemPosition = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingPermissionRequest = -1;
					pendingItemPosition = -1;
				}
			} );
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void updateServicePlaylist( Playlist newPlaylist )
	{
		// Does nothing while the service is unbound or the new playlist is null.
		if ( this.audioService != null && newPlaylist != null )
		{
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if ( oldPlaylist != null )
			{

				// When the service's playlist does not match this activity's current one, the new
				// list is handed over only if it is the same playlist as the service's, and the
				// service's current track is carried across. A match skips straight to the
				// hand-over.
				if ( !oldPlaylist.matches( this.playlist ) )
				{
					// A service playing a different playlist is left untouched, and it does not
					// receive the new list.
					if ( !oldPlaylist.isSamePlaylist( newPlaylist ) )
						return;

					// The old playlist's own index is used only if the new playlist holds the item
					// the service reports as current at that index. Otherwise that item is looked
					// up in the new playlist, first as an item and then by its location. For
					// example, if the old index says 2 but the service is on a track that now sits
					// at 6, the new index becomes 6.
					int newCurrentIndex = oldPlaylist.getCurrentIndex();
					if ( newCurrentIndex == -1 || !newPlaylist.isValidIndex( newCurrentIndex ) || !AudioItem.areSame( newPlaylist.getItem( newCurrentIndex ), this.audioService.getCurrentItem() ) )
					{
						AudioItem oldCurrentItem = this.audioService.getCurrentItem();
						if ( oldCurrentItem != null )
						{
							newCurrentIndex = newPlaylist.indexOf( oldCurrentItem );
							if ( newCurrentIndex == -1 )
								newCurrentIndex = newPlaylist.indexOfUri( oldCurrentItem.uri );
						}
						else
						{
							newCurrentIndex = -1;
						}
					}

					if ( newPlaylist.isValidIndex( newCurrentIndex ) )
						newPlaylist.setCurrentIndex( newCurrentIndex );
				}

				// The new list takes the service's playback state, so the rows show the right
				// state.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// Reached both for a service with no playlist and for a matching one; startPosition is
			// reset to 0 on every hand-over, as elsewhere in this class.
			this.audioService.setPlaylist( newPlaylist );
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty text shows nothing. Otherwise one lazily created Toast is reused.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( this.toast == null )
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( this.toast != null )
			{
				this.toast.setText( text );
				this.toast.show();
			}
		}
	}

	/**
	 * titleColor -1 means none was supplied, so activeColor comes from the toolbar theme's primary
	 * text colour if that theme attribute resolves. inactiveColor starts equal to activeColor and
	 * becomes the theme's secondary text colour derived from it. Without a toolbar theme the two
	 * stay equal.
	 */
	private void applyToolbarColors( int titleColor )
	{
		if ( titleColor == -1 )
		{
			int themeAttr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( themeAttr != 0 )
				this.activeColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, themeAttr ) );
		}
		else
		{
			this.activeColor = titleColor;
		}

		this.inactiveColor = this.activeColor;

		int themeAttr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( themeAttr != 0 )
			this.inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, themeAttr ), this.activeColor );

		// The controls and time texts take activeColor. The shuffle and repeat indicators start at
		// inactiveColor until updateShuffleIcon or updateRepeatIcon recolours them.
		ImageView playIcon = (ImageView) findViewById( R.id.play );
		if ( playIcon != null )
			playIcon.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
		if ( pauseIcon != null )
			pauseIcon.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
			trackTitle.setTextColor( this.activeColor );

		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null )
			timeCurrent.setTextColor( this.activeColor );

		ImageView prevIcon = (ImageView) findViewById( R.id.prev );
		if ( prevIcon != null )
			prevIcon.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView nextIcon = (ImageView) findViewById( R.id.next );
		if ( nextIcon != null )
			nextIcon.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
			shuffleIndicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
			repeatIndicator.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );

		TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null )
			timeTotal.setTextColor( this.activeColor );
	}

	/**
	 * Runs its checks in order and shows a toast for the first that fails: storage mounted,
	 * playlist present, valid position, not a live stream, and a phone-capable device for a
	 * ringtone. Only when all pass does it start SetRingtoneService with the item, the playlist
	 * folder and the type. The receiver registered in onStart listens for RINGTONE_SET and ERROR.
	 */
	private void setRingtoneForItem( int itemPosition, int ringtoneType )
	{
		boolean mounted = isExternalStorageMounted();
		AudioItem item;

		if ( mounted )
		{
			if ( this.playlist != null )
			{
				if ( playlist.isValidIndex( itemPosition ) )
					item = playlist.getItem( itemPosition );
				else
					item = null;

				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					}
					else if ( isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.ElraRia.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.ElraRia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
						intent.putExtra( "com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTimeText( String text )
	{
		if ( this.totalTimeView == null )
			this.totalTimeView = (TextView)findViewById( R.id.time_total );

		if ( this.totalTimeView != null )
			this.totalTimeView.setText( text );
	}

	/**
	 * Plays the track at index. The playlist's current index is set first, and the adapter lookup
	 * serves as the check that the index has an item. The playlist then goes to the service and a
	 * play intent carries the index.
	 */
	void playTrack( int index )
	{
		if ( this.playlist != null )
			this.playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
		if ( item != null && this.audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );

			// The play action and the service class are both taken from the bound service
			// instance.
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.ElraRia.extra.TRACK_INDEX", index );
			startService( intent );
			// Nulling the cached title view makes updateSeekBar rewrite the title from the
			// service's now-playing text, because its condition treats a null view as stale.
			trackTitleView = null;

			// When not yet bound, the same intent is used for the bind. onServiceConnected then
			// refreshes the bar, so updateSeekBar is skipped here.
			if ( serviceBound == false )
			{
				bindRequested = true;
				bindService( intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			updateSeekBar();
		}
	}

	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById( R.id.time_current );

		if ( currentTimeView != null )
			currentTimeView.setText( text );
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int resId;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return getString( resId );
	}

	private void setTrackTitle( String text )
	{
		this.statusText = text;
		if ( trackTitleView == null )
			this.trackTitleView = (TextView) findViewById( R.id.track_title );

		if ( trackTitleView != null )
			this.trackTitleView.setText( text );
	}

	/**
	 * Starts a full rebuild of the playlist from the four track arrays by the playlist manager
	 * service. An empty expander with the id, current modes and owner class is placed in the
	 * manager's static slot before the intent is sent, and the result is saved afterwards. The
	 * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.ElraRia.Audio119312.PlaylistManager.action.EXPAND"
			,null
			,getApplicationContext()
			,Audio119312_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		{
			// The same id as the playlist built directly in onCreate.
			expander.id = "Audio119312/playlist_54";
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();
			expander.ownerClassName = getClass().getName();
		}
		Audio119312_PlaylistManager.setCurrentPlaylist( expander.build() );

		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119312_track_files );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119312_track_titles );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119312_track_descriptions );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119312_track_types );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119312_playlist.json" );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		showRefreshAction();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter the first time and swapping its
	 * playlist afterwards. It then restores the saved scroll row and, when the service is bound,
	 * serves a pending auto-play request.
	 */
	private void refreshList()
	{
		if ( this.recyclerView == null )
			return;

		if ( this.recyclerView.getAdapter() == null )
		{
			this.recyclerView.setAdapter( new PlaylistAdapter( this
					,this
					,this
					,this.playlist
					,R.layout.audio_list_row_audio119312 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		restoreListPosition();

		if ( this.playlist != null && this.audioService != null )
		{
			if ( this.autoPlayTrack >= 0 )
			{
				final boolean thisIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );

				// Java binds && tighter than ||, so playback starts when the service is stopped,
				// or when it is paused on another playlist. A playing service, or one paused on
				// this playlist, is not interrupted. Either way the request is cleared.
				if ( audioService.isStopped() || audioService.isPaused() && !thisIsPlaying )
					playTrack( this.autoPlayTrack );

				this.autoPlayTrack = -1;
			}
			else if ( !this.pendingRefresh )
			{
				// With nothing pending, pendingRefresh is left as it is.
				return;
			}
			else
			{
				final boolean thisIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );

				if ( audioService.isStopped() || audioService.isPaused() && !thisIsPlaying )
					playTrack( 0 );
			}

			this.pendingRefresh = false;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position uses
	 * getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences( "com.ElraRia.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * The saved mode wins. getSavedShuffleMode defaults a missing key to SEQUENTIAL, so the
	 * playlist, service and final fallbacks apply only when getAppPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if ( result == null )
		{
			if ( this.playlist != null )
				result = this.playlist.shuffleMode;
			else if ( this.audioService != null )
				result = this.audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Same precedence as getShuffleMode: saved value, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = getSavedRepeatMode();
		if ( result == null )
		{
			if ( this.playlist != null )
				result = this.playlist.repeatMode;
			else if ( this.audioService != null )
				result = this.audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that is not a RepeatMode name.
	 * setRepeatMode writes only name().
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			String repeatMode = settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			result = Playlist.RepeatMode.valueOf( repeatMode );
		}

		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			String playlistMode = settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			result = Playlist.ShuffleMode.valueOf( playlistMode );
		}

		return result;
	}

	/**
	 * Scrolls to the row recorded by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences sp = getPreferences( Context.MODE_PRIVATE );
		if ( sp != null )
		{
			int listIndex = sp.getInt( "listIndex", 0 );
			if ( this.listLayoutManager != null )
				this.listLayoutManager.scrollToPosition( listIndex );
		}
	}

	private void saveListPosition()
	{
		if ( this.listLayoutManager != null )
		{
			// The first fully visible row. -1, meaning no row is fully visible or the list is
			// empty, is saved as 0.
			int listIndex = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;

			SharedPreferences sp = getPreferences( Context.MODE_PRIVATE );
			if ( sp != null )
			{
				SharedPreferences.Editor editor = sp.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if ( this.playlist != null )
					{
						// The playlist's state and current index are recorded next to the scroll
						// row.
						editor.putString( "playerState", this.playlist.playbackState.name() );
						editor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whatever its state, so a paused or stopped
	 * service still counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
	}

	private boolean canWriteSystemSettings()
	{
		// Before Android 6.0 (API 23) no separate grant exists, so the answer is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices
		// without a cellular radio, counts as not a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item with a spinner. Before the options menu exists, the request is
	 * kept in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if ( this.refreshMenuItem != null )
		{
			this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction()
	{
		if ( this.refreshMenuItem != null )
			this.refreshMenuItem.setActionView(null);

		this.progressPending = false;
	}

	/**
	 * Redraws the player bar from the service. The seek bar is looked up on every call because
	 * onStop clears the reference. When the service is on this playlist the bar is enabled, filled
	 * and given a seek listener. Otherwise everything resets to 0:00 and no_track and the rows are
	 * redrawn.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( this.seekBar != null )
		{
			if ( this.audioService != null && isCurrentPlaylistPlaying() )
			{
				this.seekBar.setEnabled( true );

				if ( this.audioService.hasTrack() )
				{
					// The bar's range is the track duration, so progress values are positions in
					// the unit the service reports.
					this.seekBar.setMax( this.audioService.getDuration() );

					// The title is rewritten only when the cached view is gone or no real title is
					// shown, so text set by a broadcast is not overwritten.
					if ( this.trackTitleView == null || this.statusText == null || this.statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( this.audioService.getNowPlayingText() );

					final int position = this.audioService.getPosition();
					String text;
					if ( position != -1 )
					{
						this.seekBar.setProgress( position );
						text = prettyTime( position );
					}
					else
					{
						this.seekBar.setProgress( 0 );
						text = "0:00";
					}
					setCurrentTimeText( text );

					final int duration = this.audioService.getDuration();
					setTotalTimeText( duration != -1 ? prettyTime( duration ) : "0:00" );

					// The one-second updater loop is started only for a playing track.
					if ( this.audioService.isPlaying() )
						this.seekBar.postDelayed( seekBarUpdater, 1000L );
				}
				else
				{
					this.seekBar.setProgress( 0 );
				}

				this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only drags by the user seek, and only when the service is on this
						// playlist. Calls to setProgress from code pass fromUser as false and are
						// ignored.
						if ( fromUser && audioService != null )
						{
							if ( isCurrentPlaylistPlaying() )
								audioService.seekTo( progress );

							setCurrentTimeText( prettyTime( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				});

				updatePlayPauseButtons( this.audioService.isPlaying() );
				return;
			}

			// With no service, or a service on another playlist, the bar is disabled, play is
			// shown and the blinker is stopped.
			this.seekBar.setEnabled( false );
			this.seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );

			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			startTitleBlink();

			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the playlist over through the manager's static slot, then asks the manager service to
	 * write it to the playlist file. The outcome arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.ElraRia.Audio119312.PlaylistManager.action.SAVE"
			,null
			,this
			,Audio119312_PlaylistManager.class
		);
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119312_playlist.json" );
		Audio119312_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Stops the blinker and leaves the current time visible. It acts only once the time view has
	 * been looked up.
	 */
	private void startTitleBlink()
	{
		if ( this.blinkHandler != null && this.currentTimeView != null )
		{
			this.blinkHandler.stop();
			this.currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onItemClick( int itemIndex )
	{
		// A negative index, as for a row without a position, is ignored.
		if ( itemIndex < 0 )
			return;

		playTrack( itemIndex );

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( this.playlist != null && this.playlist.isValidIndex( position ) )
		{
			AudioItem item = this.playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				// Track info is offered only for a row with an item. A null item gets the generic
				// header instead.
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry also needs a phone-capable device, the same check
			// setRingtoneForItem makes.
			if ( this.ringtoneEnabled && isPhoneDevice() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

			if ( this.notificationSoundEnabled )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

			if ( this.alarmSoundEnabled )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

			if ( this.shareEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. With
	 * the grant and a stored request the ringtone flow resumes; otherwise the request is dropped.
	 * super is called for every code.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			case 50:
				if ( this.canWriteSystemSettings() )
				{
					if ( this.pendingPermissionRequest != -1 && this.pendingItemPosition != -1 )
						this.setRingtoneWithPermission( this.pendingPermissionRequest, this.pendingItemPosition );
				}
				else
				{
					this.pendingPermissionRequest = -1;
					this.pendingItemPosition = -1;
				}
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player bar buttons by view id. Each branch returns, so at most one action
	 * runs per click.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();
			// Play hands this playlist to the service and starts its current index (0 without a
			// playlist) with player type 0. Without a bound service it does nothing.
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.ElraRia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
					startService( intent );

					buildEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}

			if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				return;
			}

			if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				return;
			}

			if ( id == R.id.prev )
			{
				// When the service plays this playlist, the service takes the step. Otherwise only
				// the playlist's current index moves and the rows are redrawn, without starting
				// playback.
				if ( isCurrentPlaylistPlaying() )
				{
					startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				return;
			}

			if ( id == R.id.next )
			{
				if ( isCurrentPlaylistPlaying() )
				{
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				return;
			}

			if ( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				return;
			}

			if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the row position set in onCreateItemContextMenu. -1 and unknown groups go
		// to super, and every handled group returns true.
		int position = item.getItemId();
		if ( position != -1 )
		{
			AudioItem audioItem;
			Intent intent;
			AudioService audioService = this.audioService;

			switch ( item.getGroupId() )
			{
				case 1:
					// Set ringtone
					if ( this.ringtoneEnabled )
					{
						// When system settings may be written, the storage permission flow starts
						// at once. Otherwise the settings screen is requested first, and the flow
						// resumes from onActivityResult.
						if ( canWriteSystemSettings() )
							setRingtoneWithPermission( 1, position );
						else
							requestWriteSettingsPermission( 1, position );
					}
					break;

				case 2:
					// Set notification sound
					if ( this.notificationSoundEnabled )
					{
						if ( canWriteSystemSettings() )
							setRingtoneWithPermission( 2, position );
						else
							requestWriteSettingsPermission( 2, position );
					}
					break;

				case 3:
					// Set alarm sound
					if ( this.alarmSoundEnabled )
					{
						if ( canWriteSystemSettings() )
							setRingtoneWithPermission( 3, position );
						else
							requestWriteSettingsPermission( 3, position );
					}
					break;

				case 4:
					// Share
					if ( this.shareEnabled )
					{
						intent = null;
						if ( playlist != null )
						{
							audioItem = playlist.getItem( position );
							if ( audioItem != null )
							{
								String text = buildNowPlayingText( audioItem );
								// The fallback text names the app through its theme.
								if ( text.length() == 0 )
									text = getString( R.string.listening_to, ThemeResolver.getName( this, themeId ) );

								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, text );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( intent != null )
							startActivity( intent );
					}
					break;

				case 6:
					// Show track information
					if ( this.playlist != null )
					{
						audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							this.pendingTrackInfoItem = audioItem;
							showDialog( GET_TRACK_INFO_DIALOG );
						}
					}
					break;

				case 11:
					// Download to keep
					if ( this.playlist != null )
					{
						audioItem = this.playlist.getItem( position );
						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
						{
							// Each PendingIntent gets a fresh request code from IdGenerator. With
							// flags 0, asking for one that matches an existing PendingIntent
							// returns the existing one with its older extras.
							final int requestCode = IdGenerator.next();

							Playlist autoPlaylist = this.playlist;
							String title = audioItem.title;
							// The auto-play intent carries the index, player type 0, the playlist
							// id, the manager's action prefix, the title when present and a
							// PendingIntent that loads the playlist file. The download request
							// hands it on as AUTOPLAY_INTENT.
							Intent autoPlayIntent = new Intent( "com.ElraRia.audio.action.PLAY", null, this, AudioService.class );
							autoPlayIntent.putExtra( "com.ElraRia.extra.TRACK_INDEX", position );
							autoPlayIntent.putExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
							if ( autoPlaylist != null )
								autoPlayIntent.putExtra( "com.ElraRia.extra.PLAYLIST_ID", autoPlaylist.id );
							autoPlayIntent.putExtra( "com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119312_PlaylistManager.getActionPrefix() );
							if ( title != null && !title.isEmpty() )
								autoPlayIntent.putExtra( "com.ElraRia.extra.TITLE", title );

							Intent loadIntent = Audio119312_PlaylistManager.createLoadIntent( this, "Audio119312_playlist.json" );
							autoPlayIntent.putExtra( "com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

							PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, autoPlayIntent, 0 );
							if ( pendingIntent != null )
							{
								// A bound cache service is called directly. Otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent with
								// AUTOPLAY set to true.
								if ( this.audioCacheService != null )
								{
									this.audioCacheService.downloadWithOptions(
										audioItem.uri, false, true, pendingIntent );
								}
								else
								{
									intent = new Intent( "com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.ElraRia.extra.FROM_URI", audioItem.uri );
									intent.putExtra( "com.ElraRia.extra.AUTOPLAY", true );
									intent.putExtra( "com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent );
									startService( intent );
								}

								buildEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;

				case 12:
					// Download to play offline
					if ( this.playlist != null )
					{
						audioItem = this.playlist.getItem( position );
						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
						{
							// The same two routes as group 11, but without auto-play.
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.downloadFile( audioItem.uri );
							}
							else
							{
								intent = new Intent( "com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ElraRia.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.ElraRia.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;

				case 13:
					// Cancel download
					if ( this.playlist != null && this.audioCacheService != null )
					{
						audioItem = this.playlist.getItem( position );
						if ( audioItem != null )
							this.audioCacheService.cancelDownload( audioItem.uri );
					}
					break;

				case 14:
				case 15:
					// Play
					playTrack( position );

					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						// Pause and stop act only on the row that is the current track of the
						// playlist the service plays. startPosition and auto-play are reset before
						// the intent is sent.
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( pauseIntent );
					}
					break;

				case 17:
					// Stop
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( stopIntent );
					}
					break;

				case 18:
					// Clear position
					if ( audioService != null && playlist != null )
					{
						// Rewinds the service when the row is its current track and resets the
						// stored position in the cache. The rows are redrawn only when something
						// changed.
						boolean refresh = false;
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );

							if ( this.audioCacheService != null )
								this.audioCacheService.setItemPosition( playlist.getUri( position ), 0 );
							refresh = true;
						}
						else if ( this.audioCacheService != null )
						{
							this.audioCacheService.setItemPosition( playlist.getUri( position ), 0 );
							refresh = true;
						}

						if ( refresh )
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					// Remove download
					if ( this.playlist != null )
					{
						audioItem = this.playlist.getItem( position );
						if ( audioItem != null )
						{
							if ( this.audioCacheService != null )
							{
								// Deletes the cached file directly, or through a DELETE intent
								// when the cache service is not bound.
								this.audioCacheService.deleteCachedFile( audioItem.uri );
							}
							else
							{
								intent = new Intent( "com.ElraRia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ElraRia.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected( item );
			}
			return true;
		}

		return super.onContextItemSelected( item );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// All three receivers registered in onStart use this local broadcast manager.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio119312_activity_title );

		// The control bar is inflated from its stub. NO_ID leaves the inflated root with the id
		// from its own layout, and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();

			if ( inflated == null )
				stub.setVisibility( View.GONE );
		}

		// Every control is wired to this activity's onClick, and missing views are skipped.
		if ( this.playButton == null )
			this.playButton = (ImageButton) findViewById( R.id.play );

		if ( this.playButton != null )
			this.playButton.setOnClickListener( this );

		if ( this.pauseButton == null )
			this.pauseButton = (ImageButton) findViewById( R.id.pause );

		if ( this.pauseButton != null )
			this.pauseButton.setOnClickListener( this );

		ImageButton button = (ImageButton)findViewById( R.id.prev );
		if ( button != null )
			button.setOnClickListener( this );

		button = (ImageButton)findViewById( R.id.next );
		if ( button != null )
			button.setOnClickListener( this );

		button = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( button != null )
			button.setOnClickListener( this );

		button = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( button != null )
			button.setOnClickListener( this );

		// No null check, so the layout must contain R.id.recycler.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.listLayoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.listLayoutManager);

		if ( this.themeId == -1 )
			this.themeId = ThemeResolver.resolve( this );

		// True when a track info fetch or dialog was under way before recreation. It then makes
		// the playlist load below use a max age of 0.
		boolean stopRetrievingTrackInfo = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			stopRetrievingTrackInfo = showingTrackInfo;
			this.lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			this.pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( this.pendingTrackInfoItem != null )
				stopRetrievingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// Restoring the title here also looks up and caches trackTitleView.
			this.statusText = savedInstanceState.getString( "StatusText" );
			if ( this.statusText != null )
				setTrackTitle( statusText );

			this.progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			// -1 means no track was requested; a valid index plays once both the playlist and the
			// service are ready.
			// After recreation only a request not yet served comes back, from the saved state, so
			// a rotation does not start the track again.
			this.autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt( "AutoPlayTrack", -1 )
					: intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		this.pendingRefresh = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing new is started. The flags are recomputed only on a fresh start, and
		// the spinner shows while expanding.
		if ( !Audio119312_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio119312_track_types, R.array.Audio119312_track_files );
			if ( this.playlistExpandable )
			{
				this.needRefreshAction = true;

				// A saved playlist older than a day is reloaded, unless track info is being shown.
				loadPlaylist( !this.showingTrackInfo && !stopRetrievingTrackInfo ? 86400000L : 0L );
			}
			else
			{
				// A playlist that is not expandable is built straight from the four track arrays
				// with the saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.id = "Audio119312/playlist_54";
				Playlist.PlaylistExpander resources = expander.fromResources( this
											,R.array.Audio119312_track_files
											,R.array.Audio119312_track_titles
											,R.array.Audio119312_track_descriptions
											,R.array.Audio119312_track_types );
				{
					resources.source = Playlist.PlaylistSource.AUTOMATIC;
					resources.shuffleMode = getShuffleMode();
					resources.repeatMode = getRepeatMode();
					resources.ownerClassName = getClass().getName();
				}

				this.playlist = resources.build();
				this.refreshList();
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio119312_track_types, R.array.Audio119312_track_files );
				this.needRefreshAction = this.playlistExpandable;
			}

			if ( Audio119312_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// An ad is loaded into the content area, and onDelayedAdLoad repeats the call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		WindowManager windowManager = (WindowManager) this.getSystemService( Context.WINDOW_SERVICE );
		Display display = windowManager.getDefaultDisplay();
		if ( display != null )
			this.displayRotation = display.getRotation();

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors( -1 );
	}

	/**
	 * Builds each managed dialog once. Later showDialog calls reuse it and run only
	 * onPrepareDialog, unless removeDialog discarded it. After recreation the platform restores
	 * managed dialogs through these two methods, so a pending fetch starts again.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case SHOW_TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				this.trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				return new android.support.v7.app.AlertDialog.Builder( this )
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(this.trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										// OK or cancel clears showingTrackInfo, so the dialog is
										// not brought back after recreation.
										showingTrackInfo = false;
									}
								})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel( DialogInterface dialog )
									{
										showingTrackInfo = false;
									}
								})
							.create();
			}
			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							// Cancelling the progress dialog aborts the fetch and discards the
							// dialog, so the next request builds a fresh one.
							if ( trackInfoTask != null )
							{
								trackInfoTask.cancel( true );
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog( GET_TRACK_INFO_DIALOG );
							}
						}
					} );

				return dialog;
			}
		}

		return super.onCreateDialog( id );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and the service reference dropped. Unbinding already happened in
		// onStop.
		if ( this.trackInfoTask != null )
		{
			this.trackInfoTask.cancel( true );
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Share is pinned to the toolbar with its icon, or removed when disabled.
		if ( shareMenuEnabled )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if ( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only when needed, and a spinner requested earlier is shown now
		// that the item exists.
		if ( needRefreshAction )
		{
			this.refreshMenuItem = menu.findItem( R.id.refresh );
			if ( this.progressPending )
			{
				showRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = false;
		switch ( item.getItemId() )
		{
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll row is saved before the rebuild, so refreshList restores it when the
				// expanded playlist arrives.
				this.saveListPosition();
				this.expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				}
				break;

			// The share text is the service's now-playing text plus the uri of a remote current
			// item, otherwise the playlist's current item, otherwise the app name. For example,
			// now-playing "Song" with a remote uri u gives the listening_to text for "Song"
			// followed by a space and u.
			case R.id.share:
			{
				String text = "";
				if ( this.audioService != null && this.audioService.hasTrack() )
				{
					String title = this.audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
						text = this.getString( R.string.listening_to, title );

					AudioItem currentItem = this.audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( text.length() > 0 )
							text += " ";
						text += currentItem.uri;
					}
				}
				else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
				{
					text = this.buildNowPlayingText( playlist.getCurrentItem() );
				}

				if ( text.length() == 0 )
					text = getString( R.string.listening_to, ThemeResolver.getName( this, this.themeId ) );

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );
				result = true;
				break;
			}

			// The shuffle items leave result false, so super also receives them after the mode
			// changes.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.stop:
				if ( this.audioService != null )
					startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );

				result = true;
				break;
		}

		if ( !result )
			result = super.onOptionsItemSelected( item );

		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and playlist state are saved on every pause.
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills the dialogs just before each show. For the info dialog, each of the artist, album,
	 * year, stream listing and description texts is shown with its heading and line only when
	 * non-empty. An empty title shows track_has_no_title. For the progress dialog it starts the
	 * fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if ( id == SHOW_TRACK_INFO_DIALOG )
		{
			if ( this.showingTrackInfo && this.trackInfoView != null )
			{
				TextView textView = (TextView)this.trackInfoView.findViewById( R.id.title_text );
				if ( textView != null )
				{
					final String text = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString( R.string.track_has_no_title );
					textView.setText( text );
				}

				View heading = this.trackInfoView.findViewById( R.id.artist_heading );
				View line = this.trackInfoView.findViewById( R.id.artist_line );

				TextView details = (TextView)this.trackInfoView.findViewById( R.id.artist_text );
				if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );

					if ( line != null )
						line.setVisibility( View.VISIBLE );

					if ( details != null )
					{
						details.setText( this.trackInfoArtist );
						details.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );

					if ( line != null )
						line.setVisibility( View.GONE );

					if ( details != null )
						details.setVisibility( View.GONE );
				}

				heading = this.trackInfoView.findViewById( R.id.album_heading );
				line = this.trackInfoView.findViewById( R.id.album_line );

				details = (TextView)this.trackInfoView.findViewById( R.id.album_text );
				if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );

					if ( line != null )
						line.setVisibility( View.VISIBLE );

					if ( details != null )
					{
						details.setText( this.trackInfoAlbum );
						details.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );

					if ( line != null )
						line.setVisibility( View.GONE );

					if ( details != null )
						details.setVisibility( View.GONE );
				}

				heading = this.trackInfoView.findViewById( R.id.year_heading );
				line = this.trackInfoView.findViewById( R.id.year_line );

				details = (TextView)this.trackInfoView.findViewById( R.id.year_text );
				if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );

					if ( line != null )
						line.setVisibility( View.VISIBLE );

					if ( details != null )
					{
						details.setText( this.trackInfoYear );
						details.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );

					if ( line != null )
						line.setVisibility( View.GONE );

					if ( details != null )
						details.setVisibility( View.GONE );
				}

				heading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
				line = this.trackInfoView.findViewById( R.id.shoutcast_line );

				details = (TextView)this.trackInfoView.findViewById( R.id.shoutcast_text );
				if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );

					if ( line != null )
						line.setVisibility( View.VISIBLE );

					if ( details != null )
					{
						details.setText( this.trackInfoShoutcast );
						details.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );

					if ( line != null )
						line.setVisibility( View.GONE );

					if ( details != null )
						details.setVisibility( View.GONE );
				}

				heading = this.trackInfoView.findViewById( R.id.description_heading );
				line = this.trackInfoView.findViewById( R.id.description_line );

				details = (TextView)this.trackInfoView.findViewById( R.id.description_text );
				if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );

					if ( line != null )
						line.setVisibility( View.VISIBLE );

					if ( details != null )
					{
						details.setText( this.trackInfoDescription );
						details.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// The scroll is posted so it runs after the new text is laid out. It
							// returns to the offset saved before recreation, or to 0 for fresh
							// info.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );

					if ( line != null )
						line.setVisibility( View.GONE );

					if ( details != null )
						details.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == GET_TRACK_INFO_DIALOG )
		{
			final AudioItem item = this.pendingTrackInfoItem;
			if ( item != null )
			{
				// A live stream's listing is fetched with Downloader unless that URL failed last
				// time. In that case an empty result shows the title alone.
				if ( item.type.isLiveStream() )
				{
					if ( this.isNewUrl( item.uri ) )
					{
						this.pendingTrackInfoItem = item;
						Downloader.DownloadListener callback = new Downloader.DownloadListener()
						{
							@Override
							public void onDownloaded( DownloadResult result )
							{
								showTrackInfo( item, result );
							}

							@Override
							public void onError( String url, int code )
							{
								// An unreachable server (-1) or a malformed URL (-3) is kept, so
								// that stream is not asked again.
								if ( code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL )
									lastBadUrl = url;
							}
						};
						Downloader downloader = new Downloader( callback );
						this.trackInfoTask = downloader;
						downloader.execute( new String[]{ item.uri } );
					}
					else
					{
						// Same as the last bad listing, so there are no new details.
						this.showTrackInfo( item, DownloadResult.empty() );
					}
					return;
				}

				// Tagged files go through this listener, which clears the task, removes the
				// progress dialog and shows the info dialog with the tags.
				this.pendingTrackInfoItem = item;
				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo( TrackInfo result )
					{
						// Without tags (null) the artist, album and year are cleared.
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog( GET_TRACK_INFO_DIALOG );
						trackInfoTitle = item.title;
						trackInfoArtist = result != null ? result.artist : "";
						trackInfoAlbum = result != null ? result.album : "";
						trackInfoYear = result != null ? result.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog( SHOW_TRACK_INFO_DIALOG );
					}
				};
				// Asset files are opened under the playlist folder: folder "music" with uri
				// "a.mp3" gives "music/a.mp3", and a null or empty folder uses the uri alone. A
				// file that cannot be opened is shown with its title only.
				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask( callback );
					this.trackInfoTask = task;
					try
					{
						String filename = item.uri;
						String folder = ( playlist != null ) ? playlist.folder : null;
						String path = folder != null && !"".equals( folder ) ? folder + "/" + filename : filename;
						task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
					}
					catch ( IOException e )
					{
						e.printStackTrace();

						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo( item, DownloadResult.empty() );
								}
							} );
						}
					}
					return;
				}

				// Any other item is fetched remotely by its uri.
				RemoteInfoTask task = new RemoteInfoTask( callback );
				this.trackInfoTask = task;
				task.execute( new String[]{ item.uri } );
				return;
			}

			// With no item to fetch, the progress dialog is removed after this call returns and a
			// toast says so.
			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( GET_TRACK_INFO_DIALOG );
						Toast.makeText( Audio119312.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
					}
				} );
			}
		}
	}

	/**
	 * Ticks the submenu entries for the current shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleModeMenu = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeMenu != null )
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if ( shuffleModeSubMenu != null )
			{
				int selectedItem = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedMenuItem = shuffleModeSubMenu.findItem( selectedItem );
				if ( selectedMenuItem != null )
					selectedMenuItem.setChecked( true );
			}
		}

		MenuItem repeatModeMenu = menu.findItem( R.id.repeat_mode );
		if ( repeatModeMenu != null )
		{
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if ( repeatModeSubMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int selectedItem = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						selectedItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedItem = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem selectedMenuItem = repeatModeSubMenu.findItem( selectedItem );
				if ( selectedMenuItem != null )
					selectedMenuItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Codes 1 to 3 come from setRingtoneWithPermission and use the position it stored. A
		// denied or interrupted request does nothing, and other codes go to super.
		switch ( requestCode )
		{
			case 1:
			{
				// An empty grantResults means the request was interrupted. Only a granted
				// permission goes on to set the sound.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForItem( this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE );
				}
			}
			break;

			case 2:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForItem( this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION );
				}
			}
			break;

			case 3:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForItem( this.pendingItemPosition, RingtoneManager.TYPE_ALARM );
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
			break;
		}

		// The pending request is cleared after every result, granted or not.
		this.pendingPermissionRequest = -1;
		this.pendingItemPosition = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to its stored
	 * status. An expanded one is expanded again and a saved one is reloaded with a one-day max
	 * age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( this.playlistExpandable )
		{
			AdLoader.reset();

			PlaylistStatus status = Audio119312_PlaylistManager.getStoredStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle icicle )
	{
		super.onRestoreInstanceState( icicle );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance, and onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back under the same keys: the pending auto-play index, the item
	 * being fetched, the last failed URL, the info dialog's texts and scroll offset, the spinner
	 * and menu flags, and the title text.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putInt( "AutoPlayTrack", autoPlayTrack );

		AudioItem item = this.pendingTrackInfoItem;
		if ( item != null )
			outState.putParcelable( "GettingTrackInfo", item );
		outState.putString( "LastBad7Html", this.lastBadUrl );
		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );

		// The scroll offset is read from the dialog only while it is shown; otherwise no offset is
		// written.
		if ( this.showingTrackInfo && this.trackInfoView != null )
		{
			View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", this.progressPending );
		outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
		outState.putString( "StatusText", this.statusText );
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType( this );

		// The audio service is bound only when it is neither bound nor already requested.
		// BIND_AUTO_CREATE creates it if needed, and the bind intent carries the START action and
		// player type 0.
		if ( this.serviceBound == false && bindRequested == false )
		{
			bindRequested = true;

			Intent bindIntent = new Intent( "com.ElraRia.audio.action.START", null, this, AudioService.class );
			bindIntent.putExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
			bindService( bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on each start while it is not connected, and its connection
		// starts the sync task.
		if ( !this.cacheServiceBound )
		{
			bindService( new Intent( "com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class ), this.cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is created and registered when missing and unregistered in onStop, so
		// broadcasts reach the activity only between start and stop.
		if ( this.audioServiceReceiver == null )
		{
			IntentFilter audioServiceFilter = new IntentFilter( "com.ElraRia.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.ElraRia.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.ElraRia.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.ElraRia.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver = new AudioServiceReceiver();
			if ( this.audioServiceReceiver != null )
				this.broadcastManager.registerReceiver( this.audioServiceReceiver, audioServiceFilter );
		}

		if ( this.setRingtoneReceiver == null )
		{
			IntentFilter setRingtoneFilter = new IntentFilter( "com.ElraRia.SetRingtoneService.RINGTONE_SET" );
			setRingtoneFilter.addAction( "com.ElraRia.SetRingtoneService.ERROR" );
			setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if ( this.setRingtoneReceiver != null )
				this.broadcastManager.registerReceiver( this.setRingtoneReceiver, setRingtoneFilter );
		}

		if ( this.playlistReceiver == null )
		{
			IntentFilter playlistManagerFilter = new IntentFilter( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerFilter.addAction( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerFilter.addAction( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerFilter.addAction( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerFilter.addAction( "com.ElraRia.Audio119312.PlaylistManager.broadcast.ERROR" );
			playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistReceiver = new PlaylistManagerReceiver();
			if ( this.playlistReceiver != null )
				this.broadcastManager.registerReceiver( this.playlistReceiver, playlistManagerFilter );
		}

		// Redraws the bar from any service connection that already exists. onServiceConnected
		// redraws again once the bind completes.
		updateSeekBar();
	}

	/**
	 * Undoes onStart step by step. It saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the sync task, unbinds both services and clears their flags,
	 * and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
		// starts it again when the screen comes back to a paused track.
		startTitleBlink();

		if ( playlistExpandable && !Audio119312_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( this.cacheSyncTask != null )
		{
			this.cacheSyncTask.cancel( true );
			this.cacheSyncTask = null;
		}

		if ( this.serviceBound )
		{
			unbindService( this.audioServiceConnection );

			this.serviceBound = false;
			this.bindRequested = false;
		}
		if ( this.cacheServiceBound )
		{
			unbindService( this.cacheServiceConnection );
			this.cacheServiceBound = false;
		}

		if ( this.audioServiceReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
			this.audioServiceReceiver = null;
		}

		if ( this.setRingtoneReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.setRingtoneReceiver );
			this.setRingtoneReceiver = null;
		}

		if ( this.playlistReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.playlistReceiver );
			this.playlistReceiver = null;
		}

		// The cached views are forgotten so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int titleColor )
	{
		// A swatch colour of -1 keeps the bar's background. The title colour is always passed on,
		// where -1 again means the theme colours.
		if ( swatchColor != -1 )
		{
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null )
				musicControls.setBackgroundColor( this.toolbarColor );
		}

		applyToolbarColors( titleColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/***
	 * Set the main content view to the resource.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.ElraRia.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the playlist is replaced. The service gets the new list
				// afterwards only if it had none or held the playlist being replaced.
				boolean updatePlaylist = audioService != null &&
					( audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio119312_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null )
				{
					playlist = newPlaylist;

					// The loaded playlist takes the saved modes, not the ones stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist( playlist );

					refreshList();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// The loaded playlist is written back to the playlist file at once.
					savePlaylist();

					if ( updatePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if ( audioService != null &&
						isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( blinkHandler != null )
							blinkHandler.start();
					}
				}
				return;
			}

			if ( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// There is no saved playlist to load, so it is rebuilt from the track arrays.
				expandPlaylist();
				return;
			}

			if ( "com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean updatePlaylist = audioService != null &&
					( audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio119312_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null )
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist( playlist );

					refreshList();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if ( updatePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden whether or not a playlist came back.
				hideRefreshAction();
				return;
			}

			if ( !"com.ElraRia.Audio119312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "com.ElraRia.Audio119312.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String name = intent.getStringExtra( "com.ElraRia.PlaylistManager.extra.STATUS" );
				if ( name != null )
				{
					// The status travels as an enum name, and valueOf throws on an unknown one.
					// Only ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf( name );
					switch ( status )
					{
						case ERROR_EXPANDING:
							// The progress indicator should now be hidden.
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the bar, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !isCurrentPlaylistPlaying() )
				return;

			String text;
			if ( "com.ElraRia.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.ElraRia.extra.STATE" );
				intent.getIntExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
				// The STATE extra must be a PlaybackState name, since valueOf throws on anything
				// else, including null.
				switch ( AudioService.PlaybackState.valueOf( state ) )
				{
					// Preparing already shows pause and a zeroed bar, with the title taken from
					// the service.
					case Preparing:
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );

						updatePlayPauseButtons( true );
						startTitleBlink();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						break;

					// Stopped zeroes the bar and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						startTitleBlink();
						if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false )
							setTrackTitle( "" );
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons( true );
						startTitleBlink();
						break;

					// Only Paused starts the blinking time.
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinkHandler != null )
							blinkHandler.start();
						break;

					default:
						break;
				}

				// Every state change redraws the rows, which show each track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}

			if ( "com.ElraRia.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.ElraRia.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( prettyTime( position ) );
				}
				return;
			}

			if ( "com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty or missing text becomes no_track. A non-empty text is blanked when the
				// service is stopped and a real title is already showing.
				text = intent.getStringExtra( "com.ElraRia.extra.NOW_PLAYING_TEXT" );
				if ( text != null && text.length() != 0 )
				{
					if ( audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& statusText.equals( getString( R.string.no_track ) ) == false )
					{
						text = "";
					}
				}
				else
				{
					text = getString( R.string.no_track );
				}

				setTrackTitle( text );
				return;
			}

			if ( !"com.ElraRia.broadcast.TRACK_CHANGED".equals( action )
				&& "com.ElraRia.broadcast.ERROR".equals( action ) )
			{
				text = intent.getStringExtra( "com.ElraRia.extra.ERROR_MESSAGE" );
				if ( text != null )
					setTrackTitle( text );
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the service's playback for each
	 * item of the playlist, off the UI thread. It reads the playlist and both services through
	 * activity and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
	{
		Audio119312 activity;

		// Do the long-running work in here
		@Override
		protected Boolean doInBackground( Void... params )
		{
			String id;
			boolean updated = false;

			Audio119312 activity = this.activity;
			Playlist currentPlaylist = activity.playlist;
			if ( currentPlaylist != null && activity.audioCacheService != null )
			{
				// Queued downloads start only when NetworkState allows downloading.
				boolean wiFi = NetworkState.isDownloadAllowed();
				if ( activity.audioService != null )
				{
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist( activity.audioService.getPlaylist() );
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current item, so no row counts as current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// First we'll normalize the state of the cache items

					int count = currentPlaylist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = currentPlaylist.getItem( i );
						if ( item == null )
							continue;

						id = item.uri;
						boolean isCurrentItem = item.matches( currentItem );

						if ( activity.audioCacheService.isItemDownloaded( id ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( id );

							// A kept item stays kept only while its file exists;
							// otherwise its keep flag is cleared.
							if ( cacheItem.cached )
							{
								if ( ! ( activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists() ))
								{
									activity.audioCacheService.setItemCached( id, false );
									updated = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// A downloaded item that is not kept becomes kept when its file is
								// present, and drops to NONE otherwise.
								if ( activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists() )
								{
									activity.audioCacheService.setItemCached( id, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.NONE );
								}
								updated = true;
							}

							// cacheItem was read before the updates above, so this is the state
							// the item had at the start of this pass.
							CacheItem.CacheState state = cacheItem.state;
							if ( wiFi && state == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									activity.audioCacheService.downloadFile( item.uri );
								}
							}
							else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
							{
								// A PLAYING or STREAMING record for a track the service is not
								// playing is set to STOPPED.
								if ( !playingThisPlaylist || !isCurrentItem )
								{
									activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}
						}

						// The service has the most up-to-date playback state, so use it
						// for the item that is playing, streaming or paused.

						if ( playingThisPlaylist && isCurrentItem )
						{
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
									activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.STREAMING );
								else
									activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.PLAYING );

								updated = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.PAUSED );

								updated = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run. Kept items with a missing file
					// lose the flag, and DOWNLOADED ones become kept or NONE, while playback
					// states are left as they are.
					int count = currentPlaylist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = currentPlaylist.getItem( i );
						if ( item == null )
							continue;

						id = item.uri;
						if ( activity.audioCacheService.isItemDownloaded( id ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( id );

							if ( cacheItem.cached )
							{
								if ( activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists() )
								{
									// The kept file exists.
									continue;
								}

								activity.audioCacheService.setItemCached( id, false );
							}
							else
							{
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue;

								if ( activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists() )
								{
									activity.audioCacheService.setItemCached( id, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.NONE );
								}
							}

							// Reached for every record changed above. Items skipped by continue
							// leave updated unchanged.
							updated = true;
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute( Boolean updated )
		{
			// The rows are redrawn only for a finished pass that was not cancelled and changed
			// something.
			if ( !this.isCancelled() && updated && this.activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
