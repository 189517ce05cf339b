/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and sends service intents to
 * Audio119298_PlaylistManager to load, expand and save the playlist. The manager's answers come
 * back as local broadcasts. Inner receivers handle them by swapping in the loaded playlist,
 * handing it to the audio service and redrawing the list and controls. The playlist, audioService
 * and audioCacheService fields are state shared by most handlers, and many branches check them for
 * null because the bindings complete asynchronously after onStart. onStart binds services and
 * registers receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters, so
 * the two must stay paired.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, which is why refreshList passes this three times to PlaylistAdapter.
 */
public class Audio119298 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Synchronizes the cache state of the playlist items with the playback state
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		
		/**
		 * Runs off the main thread and returns Boolean true when any cache record was changed, so
		 * onPostExecute knows whether to redraw the list. It reads the activity's playlist and
		 * audioService once at the start. With a bound audio service it also aligns playback
		 * states with the service's current track. Without one it only reconciles the cached and
		 * downloaded flags with the files. Both loops stop early once the task is cancelled, which
		 * onStop requests.
		 */
		@Override
		protected Object doInBackground( Object... params )
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			// Nothing is done until both a playlist and the cache service exist; audioCacheService
			// is set in cacheConnection, which is also the only place this task is created and
			// started.
			if ( currentPlaylist != null && activity.audioCacheService != null )
			{
				// Both flags are read once per run: online gates every file existence check below,
				// and onWifi gates the start of queued downloads.
				boolean online = NetworkState.isDownloadAllowed();
				boolean onWifi = NetworkState.isWifi();
				
				if ( audioService != null )
				{
					// When the service is playing another playlist, currentTrack is the empty
					// item, so sameTrack stays false for every row and no row receives a playback
					// state.
					boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist( audioService.getPlaylist() );
					AudioItem currentTrack = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = currentPlaylist.size();
					AudioItem item;
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						item = currentPlaylist.getItem( i );
						if ( item != null )
						{
							String itemId = item.uri;
							boolean sameTrack = item.matches( currentTrack );
							
							// Only items the cache service reports as downloaded get their flags
							// reconciled; every item can still receive a playback state further
							// down.
							if ( activity.audioCacheService.isItemDownloaded( itemId ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( itemId );
								
								if ( cacheItem.cached )
								{
									// The file counts as present only while downloads are allowed
									// and the record has a non-empty file name that resolves to an
									// existing file; otherwise the cached flag is cleared.
									boolean exists = online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists();
									if ( !exists )
									{
										activity.audioCacheService.setItemCached( itemId, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A finished download not yet flagged as cached is promoted to
									// cached when its file is found, or reset to NONE when it is
									// not; either way the list needs a redraw.
									boolean exists = online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists();
									if ( exists )
										activity.audioCacheService.setItemCached( itemId, true );
									else
										activity.audioCacheService.setItemStatus( itemId, CacheItem.CacheState.NONE );	
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only on Wi-Fi and only when
								// downloadable and not live streams. Rows left in PLAYING or
								// STREAMING that are no longer the service's current track are set
								// to STOPPED.
								if ( onWifi && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLiveStream() )
										activity.audioCacheService.downloadFile( item.uri );
								}
								else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
								{
									if ( !playingCurrentPlaylist || !sameTrack )
									{
										activity.audioCacheService.setItemStatus( itemId, CacheItem.CacheState.STOPPED );
										changed = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED. In
							// any other service state the continue skips the update and leaves
							// changed as it was. Example: a paused service on row 3 of this
							// playlist marks row 3 PAUSED and sets changed.
							if ( playingCurrentPlaylist && sameTrack )
							{
								CacheItem.CacheState playbackState;
								if ( audioService.isPlaying() )
									playbackState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else if ( audioService.isPaused() )
									playbackState = CacheItem.CacheState.PAUSED;
								else
									continue;
								activity.audioCacheService.setItemStatus( itemId, playbackState );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only file reconciliation happens. A cached item
					// whose file still exists, and any item that is neither cached nor DOWNLOADED,
					// reaches a continue, so changed is not set for it.
					int count = currentPlaylist.size();
					AudioItem item;
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						item = currentPlaylist.getItem( i );
						if ( item != null )
						{
							String itemId = item.uri;
							
							if ( activity.audioCacheService.isItemDownloaded( itemId ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( itemId );
								
								if ( cacheItem.cached )
								{
									boolean exists = online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists();
									if ( !exists )
										activity.audioCacheService.setItemCached( itemId, false );
									else
										continue;
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean exists = online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ).exists();
									if ( exists )
										activity.audioCacheService.setItemCached( itemId, true );
									else
										activity.audioCacheService.setItemStatus( itemId, CacheItem.CacheState.NONE );
								}
								else
									continue;
								
								changed = true;
							}
						}
					}
				}
			}

			// Boxed to Boolean here and cast back in onPostExecute.
			return changed;
		}

		@Override
		protected void onCancelled()
		{
			
		}

		@Override
		protected void onPostExecute( Object result )
		{
			// The adapter is redrawn only when the task ran to completion, something changed and
			// the list view still exists.
			if ( !isCancelled() && (Boolean)result && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Assigned by cacheConnection right after construction and before execute; the task
		 * reaches every shared object through it.
		 */
		Audio119298 
			activity;
	}
	
	/**
	 * Builds the share text for one item. It starts with the title, then adds a parenthesised list
	 * of whichever of album, artist and year are non-empty, joined by comma and space, then the
	 * uri for remote items. Example: title Song, album A, no artist and year Y give Song (A, Y).
	 * With no title, the uri alone is used. The result always passes through the listening_to
	 * format string, even for a null track.
	 */
	private String describeTrack( AudioItem track )
	{
		String trackTitle = "";
		if ( track != null )
		{
			String title = track.title;
			if ( title != null && title.length() > 0 )
			{
				trackTitle = title;
				
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasAlbum || hasArtist || hasYear )
				{
					trackTitle += " (";
					if ( hasAlbum )
					{
						trackTitle += album;
						if ( hasArtist )
						{
							trackTitle += ", " + artist;
							if ( hasYear )
								trackTitle += ", " + year;
						}
						else if ( hasYear )
							trackTitle += ", " + year;
					}
					else if ( hasArtist )
					{
						trackTitle += artist;
						if ( hasYear )
							trackTitle += ", " + year;
					}
					else if ( hasYear )
						trackTitle += year;
					trackTitle += ")";
				}
				
				// Remote items append their uri after a space, so the shared text carries the
				// source address.
				if ( track.isRemote() )
				{
					if ( trackTitle.length() > 0 )
						trackTitle += " ";
					trackTitle += track.uri;
				}
			}
			else
			{
				String url = track.uri;
				if ( url != null && url.length() > 0 )
					trackTitle = track.uri;
			}
		}

		return getString( R.string.listening_to, trackTitle );
	}
	
	/**
	 * Checks WRITE_EXTERNAL_STORAGE. When it is already granted, the method calls setAsRingtone at
	 * once with the ringtone type matching the permission code and clears the pending pair.
	 * Otherwise it asks the system, first showing a rationale dialog when the platform says one is
	 * due. The permission type itself is the request code given to requestPermissions, which is
	 * how onRequestPermissionsResult picks the ringtone type.
	 */
	private void setRingtoneWithPermission( int ringtoneType, int position )
	{
		final int theType = ringtoneType, thePosition = position;

		// requestCode holds the permission type (1 to 3) and pendingPosition the list position.
		// onRequestPermissionsResult and onActivityResult read them back.
		requestCode = theType;
		pendingPosition = thePosition;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio119298.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending pair, so a later onActivityResult
								// sees -1 and does not replay the request.
								requestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						requestCode = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog( getString( R.string.file_save_permission_request ), confirmListener, cancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, theType );
			}
		}
		else // permission is already granted
		{
			// Maps permission codes 1, 2 and 3 to ringtone types 1, 2 and 4; any other code sets
			// nothing but still clears the pending pair below.
			switch ( theType )
			{
				case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtone( thePosition, RINGTONE_TYPE_RINGTONE );
					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setAsRingtone( thePosition, RINGTONE_TYPE_NOTIFICATION );
					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setAsRingtone( thePosition, RINGTONE_TYPE_ALARM );
					break;
				default:
					break;
			}
			
			requestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as an extra. onCreate passes 0 while track info is showing or being restored,
	 * and a day otherwise. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts
	 * that answer it.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent( "com.ElraRia.Audio119298.PlaylistManager.action.LOAD", null, this, Audio119298_PlaylistManager.class );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119298_playlist.json" );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Clears the in-flight task and item, then posts the dialog work to the main handler, so the
	 * dialog calls run on the main thread whatever thread the caller is on. A non-empty response
	 * adds the stream's song title after a blank line, and the status text lists online state,
	 * listeners, peak, maximum and bitrate. Otherwise only the item's title is used. Artist, album
	 * and year are blanked so values from an earlier dialog do not show.
	 */
	private void showTrackInfoDialog( final AudioItem info, final DownloadResult response )
	{
		infoTask = null;
		pendingItem = null;
		
		Handler handler = mainHandler;
		if ( handler != null )
		{
			Runnable callback = new Runnable() {
				@Override
				public void run()
				{
					removeDialog( DIALOG_GET_TRACK_INFO );
					
					String titleText;
					String shoutcastText;
					if ( response != null && response != DownloadResult.empty() )
					{
						String endl = System.getProperty( "line.separator" );
						// Example: item title Radio X and song title Tune give Radio X, an empty
						// line, then Tune; an empty song title leaves the item title alone.
						titleText = response.getSongTitle().length() > 0 ? info.title + endl + endl + response.getSongTitle() : info.title;
						shoutcastText = getString( response.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + endl +
							getString( R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners ) + endl +
							getString( R.string.metadata_peak_listeners, response.peakListeners ) + endl +
							getString( R.string.metadata_max_listeners, response.maxListeners ) + endl +
							getString( R.string.metadata_bitrate, response.bitrate );
					}
					else
					{
						titleText = info.title;
						shoutcastText = "";
					}
					trackInfoTitle = titleText;
					trackInfoShoutcast = shoutcastText;
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					
					isNewUrl( info.uri );
				}
			};
			handler.post( callback );
		}
	}
	
	/**
	 * Shuffle on tints the icon with accentColor and shuffle off with tintColor; the SHUFFLE
	 * branch keeps whatever drawable is already set.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		ImageButton shuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
	      		
		if ( shuffle != null )
		{
			int tint = tintColor;
			switch ( mode )
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					break;
				case SHUFFLE:
					tint = accentColor;
					break;
				default:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffle.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			shuffle.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
		}
	}
	
	/**
	 * Applies the mode to both the local playlist and the service's playlist, which can be
	 * different objects. On SHUFFLE the local list is shuffled first. The service list is then
	 * shuffled only if its order differs from the local one, so when both are the same object it
	 * is not shuffled twice. The mode is saved under PREF_PLAYLIST_MODE, which getShuffleMode
	 * reads back, and a toast appears only for non-empty text.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String toastText )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( currentPlaylist != null )
		{
			currentPlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( playlist != null )
				{
					if ( !currentPlaylist.hasSameOrder( playlist ) )
						currentPlaylist.shuffle();
				}
				else
					currentPlaylist.shuffle();
			}
		}
		
		updateShuffleIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PREF_PLAYLIST_MODE, mode.name() );
				// commit writes synchronously on the calling thread before returning.
				editor.commit();
			}
		}
		
		if ( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}
	
	/**
	 * OFF shows the plain repeat icon tinted with tintColor. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending tinted with accentColor.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
	      		
		if ( repeat != null )
		{
			int tint = tintColor;
			switch ( mode )
			{
				case OFF:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					break;
				case ONE_TRACK:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					tint = accentColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					tint = accentColor;
					break;
				default:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			repeat.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and saves the mode
	 * under PREF_REPEAT_MODE; getRepeatMode prefers that saved value over both objects.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastText )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;
		updateRepeatIcon( mode );
		
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PREF_REPEAT_MODE, mode.name() );
				editor.commit();
			}
		}
		
		if ( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}
	
	/**
	 * Callers pass listeners that act only on BUTTON_POSITIVE. Any other button or a cancel resets
	 * requestCode and pendingPosition to -1.
	 */
	private void showConfirmDialog( String dialogText, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener )
	{
		// One listener serves both buttons, so it must switch on the button it is given.
		new AlertDialog.Builder( this ).setMessage( dialogText )
			.setPositiveButton( android.R.string.yes, confirmListener )
			.setNegativeButton( android.R.string.no, confirmListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}
	
	// Shows either the play or the pause button
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// A playing service that holds another playlist still shows the play button here, because
		// playMode also requires isPlayingCurrentPlaylist.
		boolean playMode = isPlaying && isPlayingCurrentPlaylist();
		
		// Both buttons are looked up lazily and cached in fields; a missing view leaves its field
		// null and nothing is changed for it.
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( playMode )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( playMode )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}
	
	private boolean isNewUrl( String uri )
	{
		// True for any non-null uri other than lastBadUrl. A null uri is never new.
		return uri != null && !uri.equals( lastBadUrl );
	}
	
	/**
	 * Lowercases the fixed prefix and appends _event, giving audio_event.
	 */
	private static String getEventName()
	{
		return ( "Audio".toLowerCase() + "_event" );
	}

	/**
	 * Negative positions are ignored; any other position goes straight to playTrack.
	 */
	@Override
	public void onItemClick( int position )
	{
		if ( position < 0 )
			return;
		
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Maps types 1, 2 and 4 to display strings and throws IllegalArgumentException for any other
	 * value, so callers must pass one of the RINGTONE_TYPE constants.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int nameId;
		switch ( ringtoneType )
		{
			case RINGTONE_TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + String.valueOf( ringtoneType ) );
		}
		return getString( nameId );
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony, so only a manager reporting
	 * PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Returns true below API 23; from Android M on, the answer comes from
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			result = Settings.System.canWrite( this );
		return result;
	}
	
	/**
	 * Hands the chosen item, the playlist folder and the ringtone type to SetRingtoneService after
	 * checking, in order: external storage mounted, a playlist present, a valid position, an item
	 * that is not a live stream, and, for the phone ringtone type only, telephony on the device.
	 * Each failed check shows its own long toast instead.
	 */
	private void setAsRingtone( int position, int ringtoneType )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
				if ( item != null )
				{
					if ( !item.type.isLiveStream() )
					{
						if ( hasTelephony() || ringtoneType != RINGTONE_TYPE_RINGTONE )
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.ElraRia.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
						else
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
		{
			String message = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Each entry stores the list position as its item id and the action as its group id, and
	 * onContextItemSelected decodes both. The ringtone, notification and alarm entries appear only
	 * when their flags are set, and the ringtone entry also needs telephony. With the flags as
	 * initialised in this class, only track info and share appear.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( CONTEXT_MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			
			if ( ringtoneEnabled && hasTelephony() )
				menu.add( CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			if ( notificationEnabled )
				menu.add( CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmEnabled )
				menu.add( CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareEnabled )
				menu.add( CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * Decodes the row from the item id and the action from the group id. An id of -1 or an unknown
	 * group goes to the superclass. Groups 11 to 19 are not added by onCreateItemContextMenu.
	 * Every handled group returns true, even when its guards let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean result;
		
		int position = item.getItemId();
		
		if ( position != -1 )
		{
			int groupId = item.getGroupId();
			switch ( groupId )
			{
				case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
					if ( playlist != null )
					{
						AudioItem listItem = playlist.getItem( position );
						if ( listItem != null )
						{
							// The item is parked in pendingItem and the progress dialog is shown;
							// onPrepareDialog for DIALOG_GET_TRACK_INFO picks it up and starts the
							// lookup.
							pendingItem = listItem;
							showDialog( DIALOG_GET_TRACK_INFO );
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					// Without write-settings access the flow first goes through
					// requestWriteSettingsPermission, and onActivityResult resumes it with the
					// stored type and row.
					if ( ringtoneEnabled )
						if ( canWriteSettings() )
							setRingtoneWithPermission( PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position );
						else
							requestWriteSettingsPermission( PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position );
					break;
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
					if ( notificationEnabled )
						if ( canWriteSettings() )
							setRingtoneWithPermission( PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position );
						else
							requestWriteSettingsPermission( PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position );
					break;
				case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
					if ( alarmEnabled )
						if ( canWriteSettings() )
							setRingtoneWithPermission( PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position );
						else
							requestWriteSettingsPermission( PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position );
					break;
				case CONTEXT_MENU_GROUP_SHARE_TRACK:
					if ( shareEnabled )
					{
						Intent intent = null;
						if ( playlist != null )
						{
							AudioItem listItem = playlist.getItem( position );
							if ( listItem != null )
							{
								String trackTitle = describeTrack( listItem );
								// Falls back to a listening_to text naming the theme when the
								// track description is empty.
								if ( trackTitle.length() == 0 )
									trackTitle = getString( R.string.listening_to, ThemeResolver.getName( this, themeId ) );
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, trackTitle );
							}
							else
								Toast.makeText( Audio119298.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
						else
							Toast.makeText( Audio119298.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						if ( intent != null )
							startActivity( intent );
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_TRACK:
				case CONTEXT_MENU_GROUP_REPLAY_TRACK:
					playTrack( position );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_GROUP_PAUSE_TRACK:
					// Pause and stop act only when the service holds this playlist and the row is
					// its current index; startPosition and autoplay are cleared before the action
					// intent is sent.
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				case CONTEXT_MENU_GROUP_STOP_TRACK:
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				// Resets the saved playback position to 0. For the service's current track it also
				// seeks the service back to the start, while other rows only have their cache
				// record changed. The list is redrawn when either path ran.
				case CONTEXT_MENU_GROUP_CLEAR_TRACK_FLAG:
					if ( audioService != null && playlist != null )
					{
						boolean updated = false;
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
								audioCacheService.setItemPosition( playlist.getUri( position ), 0 );
							updated = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setItemPosition( playlist.getUri( position ), 0 );
							updated = true;
						}
						if ( updated )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Downloadable, non-live items are downloaded through the bound cache service, or
				// by starting AudioCacheService with a DOWNLOAD intent and AUTOPLAY false while
				// the binding is not yet available.
				case CONTEXT_MENU_GROUP_CACHE_TRACK:
					if ( playlist != null )
					{
						AudioItem listItem = playlist.getItem( position );
						if ( listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
								audioCacheService.downloadFile( listItem.uri );
							else
							{
								Intent intent = new Intent( "com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ElraRia.extra.FROM_URI", listItem.uri );
								intent.putExtra( "com.ElraRia.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;	
				// Builds a PendingIntent that asks AudioService to play this row. It carries the
				// playlist id, the manager's action prefix, an optional title and a second
				// PendingIntent that reloads the playlist file. The first PendingIntent then goes
				// to the cache download with autoplay requested. Each PendingIntent gets a fresh
				// IdGenerator request code, so the platform does not treat it as one created
				// earlier with an equal intent.
				case CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK:
					if ( playlist != null )
					{
						AudioItem listItem = playlist.getItem( position );
						if ( listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream() )
						{
							int intentId = IdGenerator.next();
							Playlist listPlaylist = playlist;
							String listTitle = listItem.title;
							
							Intent audioIntent = new Intent( "com.ElraRia.audio.action.PLAY", null, Audio119298.this, AudioService.class );
							audioIntent.putExtra( "com.ElraRia.extra.TRACK_INDEX", position );
							audioIntent.putExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
							if ( listPlaylist != null )
								audioIntent.putExtra( "com.ElraRia.extra.PLAYLIST_ID", listPlaylist.id );
							audioIntent.putExtra( "com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119298_PlaylistManager.getActionPrefix() );
							if ( listTitle != null && !listTitle.isEmpty() )
								audioIntent.putExtra( "com.ElraRia.extra.TITLE", listTitle );
							
							Intent loadIntent = Audio119298_PlaylistManager.createLoadIntent( Audio119298.this, "Audio119298_playlist.json" );
							int reloadId = IdGenerator.next();
							PendingIntent reloadPendingIntent = PendingIntent.getService( Audio119298.this, reloadId, loadIntent, 0 );
							
							audioIntent.putExtra( "com.ElraRia.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent );
							
							PendingIntent pendingIntent = PendingIntent.getService( Audio119298.this, intentId, audioIntent, 0 );
							if ( pendingIntent != null )
							{
								if ( audioCacheService != null )
									audioCacheService.downloadWithOptions( listItem.uri, false, true, pendingIntent );
								else
								{
									Intent intent = new Intent( "com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.ElraRia.extra.FROM_URI", listItem.uri );
									intent.putExtra( "com.ElraRia.extra.AUTOPLAY", true );
									intent.putExtra( "com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent );
									startService( intent );
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				// Deletes the cached file through the binding, or through a DELETE intent to
				// AudioCacheService when the binding is not available.
				case CONTEXT_MENU_GROUP_REMOVE_CACHED_TRACK:
					if ( playlist != null )
					{
						AudioItem listItem = playlist.getItem( position );
						if ( listItem != null )
						{
							if ( audioCacheService != null )
								audioCacheService.deleteCachedFile( listItem.uri );
							else
							{
								Intent intent = new Intent( "com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ElraRia.extra.FROM_URI", listItem.uri );
								startService( intent );
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case CONTEXT_MENU_GROUP_CANCEL_CACHING:
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem listItem = playlist.getItem( position );
						if ( listItem != null )
							audioCacheService.cancelDownload( listItem.uri );
					}
					break;	
				default:
					return super.onContextItemSelected( item );
			}
			
			result = true;
		}
		else
			result = super.onContextItemSelected( item );
		
		return result;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio119298_activity_title );
	}
	
	/**
	 * Texts shown by DIALOG_TRACK_INFO. onPrepareDialog hides each section whose string is null or
	 * empty, and all of them are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
	 * by a posted scrollTo.
	 */
	int trackInfoScrollY;
	
	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( text );
	}
	
	/**
	 * Handles the return from the write-settings screen. If access is now granted and a request is
	 * pending, it re-enters setRingtoneWithPermission with the stored type and row; otherwise the
	 * pending pair is cleared. The parameter requestCode shadows the field, hence
	 * this.requestCode.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
				if ( canWriteSettings() )
				{
					if ( this.requestCode != -1 && this.pendingPosition != -1 )
						setRingtoneWithPermission( this.requestCode, this.pendingPosition );
				}
				else
				{
					this.requestCode = -1;
					this.pendingPosition = -1;
				}
				break;
			default:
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
	 * Play hands the local playlist to the service and starts its current index, or 0 without a
	 * playlist. Prev and next go through the service only when it holds this playlist; otherwise
	 * they move the local current index and redraw. The shuffle button toggles, and the repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;
		
		int id = view.getId();
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.prev )
		{
			// isPlayingCurrentPlaylist is true only with a non-null audioService, so the
			// dereference here holds.
			if ( isPlayingCurrentPlaylist() )
				startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			else if ( playlist != null )
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// getShuffleMode reads the saved preference first, so the toggle follows the last
			// saved mode rather than the playlist object.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat )
		{
			switch ( getRepeatMode() )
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
	
	/**
	 * Inflates the control bar and wires the buttons. It restores dialog and status state from the
	 * bundle. It then asks the playlist manager to load or expand the playlist, or builds a fixed
	 * playlist straight from resource arrays. The service bindings happen later in onStart, so
	 * autoPlayTrack read here is consumed by refreshList or onServiceConnected once a service
	 * exists.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio119298_activity_title );
		
		ViewStub controlsStub = (ViewStub)findViewById( R.id.music_controls );
		if ( controlsStub != null )
		{
			controlsStub.setLayoutResource( R.layout.music_controls );
			// Passing NO_ID keeps whatever id the inflated layout root has, instead of giving it
			// the stub's id.
			controlsStub.setInflatedId( View.NO_ID );
			if ( controlsStub.inflate() == null )
				controlsStub.setVisibility( View.GONE );
		}
		
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );
		
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		// themeId is -1 until first resolved; it supplies the name used by the share fallbacks.
		if ( themeId == -1 )
			themeId = ThemeResolver.resolve( this );
		
		boolean restoringTrackInfo;
		if ( savedInstanceState != null )
		{
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pendingItem means a lookup was in progress. That also counts as restoring,
			// so the load below passes 0 instead of the one-day limit.
			if ( pendingItem != null )
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitleText( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
			restoringTrackInfo = false;
		
		Intent intent = getIntent();
		// Only a fresh start reads AutoPlayTrack, so a recreated activity does not start that
		// track again.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		needsReload = false;
		
		// If the manager is already loading, no new load is sent. Only the expandable flag and
		// spinner are set up, and the PlaylistManagerReceiver registered in onStart handles the
		// result.
		if ( !Audio119298_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio119298_track_types, R.array.Audio119298_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// reload a saved playlist only when it is older than one day
				loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes, and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.id = "Audio119298/playlist_38";
				Playlist.PlaylistExpander loadedBuilder = builder.fromResources( this, R.array.Audio119298_track_files, R.array.Audio119298_track_titles, R.array.Audio119298_track_descriptions, R.array.Audio119298_track_types );
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		}
		else
		{
			if ( savedInstanceState == null )
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio119298_track_types, R.array.Audio119298_track_files );
			if ( Audio119298_PlaylistManager.isExpanding( this ) )
				startRefreshAnimation();
		}
		
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT);
		
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();
		
		// Passing -1 makes applyToolbarColors derive the colours from the toolbar theme.
		applyToolbarColors( -1 );
	}
	
	/**
	 * Cancels any running track-info lookup before the activity goes away and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles playback broadcasts from the audio service and ignores all of them unless the
	 * service holds this activity's playlist. STATE_CHANGED updates the buttons, seek bar, time
	 * blinker and title and redraws the list. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( !isPlayingCurrentPlaylist() )
				return;
			
			if ( "com.ElraRia.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.ElraRia.extra.STATE" );
				intent.getIntExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
				
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				switch ( AudioService.PlaybackState.valueOf( state ) )
				{
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						if ( progressBlinker != null )
							progressBlinker.stop();
						break;
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again here; the
						// Preparing branch below uses it only if it is already set.
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						startBlinking();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitleText( "" );
						break;
					case Preparing:
						if ( audioService != null )
							setTrackTitleText( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						startBlinking();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.ElraRia.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates are dropped while seekBar is null, that is, until
				// refreshPlaybackUi or the Stopped branch has looked it up.
				if ( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( "com.ElraRia.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( "com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty or missing text shows no_track. A non-empty one becomes empty when the
				// service is stopped and the title is not already no_track.
				String status = intent.getStringExtra( "com.ElraRia.extra.NOW_PLAYING_TEXT" );
				if ( status != null && status.length() != 0 )
				{
					// a stopped service clears the status
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							status = "";
				}
				else
					status = getString( R.string.no_track );
				
				setTrackTitleText( status );
			}
			else if ( "com.ElraRia.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.ElraRia.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.ElraRia.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTrackTitleText( message );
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
	 * The share item is promoted to the action bar when shareInMenu is set and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set. Its reference is cached so
	 * startRefreshAnimation can show a spinner, and a spinner requested before the menu existed is
	 * started now.
	 */
	@Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareInMenu )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );
		
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Share prefers the service's now-playing text plus the remote uri, then the local current
	 * item, then the theme name. Refresh saves the scroll position and re-expands. The shuffle
	 * entries return false after acting, so the superclass is also called for them.
	 */
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
    	boolean result = true;
    	
        switch ( item.getItemId() )
        {
			case R.id.share:
			{
				String trackTitle = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
						trackTitle = getString( R.string.listening_to, title );
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( trackTitle.length() > 0 )
							trackTitle += " ";
						trackTitle += currentItem.uri;
					}
				}
				else
				{
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
						trackTitle = describeTrack( playlist.getCurrentItem() );
				}
				if ( trackTitle.length() == 0 )
					trackTitle = getString( R.string.listening_to, ThemeResolver.getName( this, themeId ) );
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, trackTitle );
				startActivity( intent );
				break;
			}
            case R.id.refresh:
            	saveListPosition();
            	expandPlaylist();
            	getEventName();
            	getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
            	Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            	break;
            case R.id.repeat_mode_off:
            	if ( playlist != null )
            		setRepeatMode( Playlist.RepeatMode.OFF, null );
            	else
            		result = false;
            	break;
            case R.id.repeat_mode_single:
            	if ( playlist != null )
            		setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            	else
            		result = false;
            	break;
            case R.id.repeat_mode_all:
            	if ( playlist != null )
            		setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            	else
            		result = false;
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            	result = false;
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            	result = false;
            	break;
            case R.id.stop:
            	if ( audioService != null )
            	{
            		Intent intent = new Intent( audioService.getStopAction(), null, Audio119298.this, audioService.getClass() );
            		startService( intent );
            	}
            	break;
            default:
                result = false;
                break;
        }
        
        return result || super.onOptionsItemSelected( item );
    }
	
	/**
	 * Each time the menu opens, checks the submenu entries that match the current shuffle and
	 * repeat modes; repeat defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				MenuItem checkedItem = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( checkedItem != null )
					checkedItem.setChecked( true );
			}
		}
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				int checkedId = R.id.repeat_mode_off;
				switch ( getRepeatMode() )
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem( checkedId );
				if ( checkedItem != null )
					checkedItem.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Ids for the managed showDialog API: DIALOG_GET_TRACK_INFO is the progress dialog shown while
	 * the data for DIALOG_TRACK_INFO is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	/**
	 * Reuses one Toast instance, so rapid taps replace the visible text instead of queueing a new
	 * toast per tap.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			Toast toast = this.toast;
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				this.toast = toast;
			}
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Seeds the manager's static slot with a playlist built from a fresh expander carrying the id,
	 * source, modes and owner class. It then sends EXPAND with the four resource array ids and the
	 * file name, asking for a save afterwards. The spinner starts now and is stopped by a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
    {
    	Intent intent;

    	intent = new Intent( "com.ElraRia.Audio119298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119298_PlaylistManager.class );

    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.id = "Audio119298/playlist_38";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio119298_PlaylistManager.setLoadedPlaylist( builder.build() );
		
    	intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119298_track_files );
    	intent.putExtra( "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119298_track_titles );
    	intent.putExtra( "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119298_track_descriptions );
    	intent.putExtra( "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119298_track_types );
    	intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119298_playlist.json" );
    	intent.putExtra( "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    	startService( intent );
    	
    	startRefreshAnimation();
    }

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * scrolls to the saved row. When both the playlist and the service exist, it starts a pending
	 * autoPlayTrack, or track 0 when needsReload is set. That happens only if the service is
	 * stopped, or paused on another playlist. Example: paused on this same playlist, nothing
	 * starts, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
			return;
		
		PlaylistAdapter adapter;
		
		RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
		if ( currentAdapter == null )
		{
			adapter = new PlaylistAdapter( 
				this, 
				this, 
				this, 
				playlist, 
				R.layout.audio_list_row_audio119298 );
			recyclerView.setAdapter( adapter );
		}
		else
		{
			adapter = (PlaylistAdapter)currentAdapter;
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		
		restoreListPosition();

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Evaluated as stopped, or paused and not the same playlist, since && binds
				// tighter than ||.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else if ( needsReload )
			{
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack( 0 );
			}
			else
				return;
			needsReload = false;
		}
	}
	
	/**
	 * A named preferences file, unlike getPreferences used for the list position, which is keyed
	 * to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.ElraRia.AudioActivity", Context.MODE_PRIVATE );	
	}
	
	/**
	 * valueOf throws if the stored string is not a RepeatMode name. With prefs available the
	 * result is never null, so getRepeatMode's fallbacks run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String defaultValue = Playlist.RepeatMode.OFF.name();
			mode = Playlist.RepeatMode.valueOf( prefs.getString( PREF_REPEAT_MODE, defaultValue ) );
		}
		return mode; 
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			mode = Playlist.ShuffleMode.valueOf( prefs.getString( PREF_PLAYLIST_MODE, defaultValue ) );
		}
		return mode; 
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.shuffleMode; 
			else if ( audioService != null )
				mode = audioService.getShuffleMode(); 
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to 0 if none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int index = prefs.getInt( PREF_LIST_INDEX, 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index.
	 */
	private void saveListPosition()
	{
		LinearLayoutManager layoutManager = this.layoutManager;
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( PREF_LIST_INDEX, listIndex );
					if ( playlist != null )
					{
						editor.putString( PREF_PLAYER_STATE, playlist.playbackState.name() );
						editor.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private void setTotalTimeText( String text )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView)findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( text );
	}

	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTimeText.
	 */
	private void startBlinking()
	{
		if ( progressBlinker != null && currentTimeView != null )
		{
			progressBlinker.start();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Moves the playlist's current index, then reads the row from the adapter to decide whether to
	 * play. The service gets the playlist and a PLAY intent for the position. If not yet bound,
	 * the same intent is used to bind, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack( int position )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( position );

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? (AudioItem)adapter.getItem( position ) : null;
		if ( playItem != null && audioService != null )
		{
    		audioService.setPlaylist( playlist );
    		audioService.startPosition = 0;
    		audioService.setAutoPlay( false );
    		
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			
			intent.putExtra( "com.ElraRia.extra.TRACK_INDEX", position );
			startService( intent );
			
			// Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
			// service and look the view up again.
			trackTitleView = null;
			if ( !serviceBound )
			{
				bindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	// Brings the seek bar, the times and the title in line with the audio service
	private void refreshPlaybackUi()
	{
		// Always looks the seek bar up again, since onStop nulls it; without the view nothing else
		// is updated.
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar == null )
			return;
		
		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
			seekBar.setEnabled( true );
			if ( audioService.hasTrack() )
			{
				seekBar.setMax( audioService.getDuration() );
				if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					setTrackTitleText( audioService.getNowPlayingText() );
				
				int position = audioService.getPosition();
				String currentText;
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					currentText = TimeFormatter.format( position );
				}
				else
				{
					seekBar.setProgress( 0 );
					currentText = "0:00";
				}
				setCurrentTimeText( currentText );
				
				int duration = audioService.getDuration();
				setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
				
				// Starts the one-second progress loop only while playing; progressUpdater
				// reschedules itself.
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
			else
				seekBar.setProgress( 0 );
			
			// A new listener is set on every refresh. A user drag seeks the service only when it
			// holds this playlist, but the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
				{
					if ( fromUser && audioService != null )
					{
						if ( isPlayingCurrentPlaylist() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormatter.format( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar bar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar bar )
				{
				}
			} );
			updatePlayPauseButtons( audioService.isPlaying() );
			return;
		}
		
		// When the service is absent or holds another playlist, the controls reset to an idle
		// state showing no_track.
		seekBar.setEnabled( false );
		seekBar.setProgress( 0 );
		updatePlayPauseButtons( false );
		setCurrentTimeText( "0:00" );
		setTotalTimeText( "0:00" );
		setTrackTitleText( getString( R.string.no_track ) );
		startBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter != null )
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs from the seek bar's message queue every 1000 ms while the service plays, updating the
	 * bar and the time. It stops rescheduling once isPlaying is false, the service reference is
	 * null or seekBar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
				return;
			
			if ( seekBar != null )
			{
				int position = audioService.getPosition();
				
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					
					String cur = TimeFormatter.format( position );
					setCurrentTimeText( cur );
				}
				else
				{
					// position is -1 here and goes straight to setProgress, which clamps it to the
					// bar's minimum.
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}
				
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};
	
	/**
	 * Each run applies timeVisible and then flips it, so the current-time view alternates between
	 * visible and invisible. It is stopped when playback pauses and in onStop.
	 */
	private Blinker progressBlinker = new Blinker( new Runnable() {
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( timeVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				timeVisible = !timeVisible;
			}
		}
	} );
	
	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist reports as this
	 * one; the playback handlers and receivers gate on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered in
	 * startProgressWhenReady and fulfilled by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView( new android.widget.ProgressBar( this ) );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
			refreshMenuItem.setActionView( null );
		startProgressWhenReady = false;
	}
	
	boolean showingTrackInfo;
	
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    
	/**
	 * Written from the Downloader error callback and read elsewhere, hence volatile; saved across
	 * recreation.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	private boolean needsReload;
	private boolean retainingInstance;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	
    private Playlist playlist;
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    
    private LocalBroadcastManager 
    	localBroadcastManager;
    
    int themeId = -1;
    private int toolbarColor;
    
	private SetRingtoneReceiver ringtoneReceiver;
	private int requestCode = -1;
	private int pendingPosition = -1;

    private AudioService 
    	audioService;
    private AudioServiceReceiver 
    	audioReceiver;
    /**
     * Takes the service from the binder, then reconciles the playlists. An empty service gets the
     * local playlist. A service holding the same playlist replaces the local object, so both share
     * one instance. A different playlist is left alone. A pending auto-play or reload starts
     * afterwards, and the icons are refreshed from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			
			if ( audioService != null && isPlayingCurrentPlaylist() )
				if ( audioService.getState() == AudioService.PlaybackState.Paused )
					if ( progressBlinker != null )
						progressBlinker.stop();
			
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
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( servicePlaylist );
				}
				
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					needsReload = false;
				}
				else if ( needsReload )
				{
					playTrack( 0 );
					needsReload = false;
				}
			}
			updateShuffleIcon( getShuffleMode() );
	    	updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService is not reset here.
			serviceBound = false;
		}
    };
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService 
    	audioCacheService;
    private boolean 
    	cacheBound;
    /**
     * Points the cache service at its shared file, calls mergeAndDeleteCache with this activity's
     * cache file name, then starts a CacheSyncTask. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteCache( "Audio119298_cache.dat" );
			pendingTask = new CacheSyncTask();
			pendingTask.activity = Audio119298.this;
			pendingTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			playlistLoader = null;
		}
    };
    
    /**
     * Created during construction on the main thread, so its posts run on the main looper.
     */
    private final Handler mainHandler = new Handler();
    
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( "com.ElraRia.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.ElraRia.SetRingtoneService.ERROR".equals( action ) )
			{
				
			}
		}
	}
    
    // Hands a newly loaded playlist over to the audio service, keeping its current track
    private void updateServicePlaylist( Playlist newPlaylist )
    {
    	if ( audioService != null && newPlaylist != null )
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if ( servicePlaylist != null )
    		{
    			// When the service's playlist matches the local one, only the playback state is
    			// copied below. A service holding some unrelated playlist makes the method return
    			// without any change.
    			if ( !servicePlaylist.matches( playlist ) )
    			{
    				if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
    					return;
    				int currentIndex = servicePlaylist.getCurrentIndex();
    				// Re-find the current track in the new playlist when the service playlist has
    				// no current index (-1) or the new playlist does not hold the service's current
    				// item at that index.
    				if ( currentIndex == -1 || !newPlaylist.isValidIndex( currentIndex ) || !AudioItem.areSame( newPlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
    				{
    					AudioItem currentTrack = audioService.getCurrentItem();
    					if ( currentTrack != null )
    					{
    						// Example: the service's current item sat at index 4, but the reloaded
    						// list has it at 6. indexOf finds 6, or indexOfUri finds it by uri
    						// when the item objects differ, and 6 becomes the current index. If
    						// neither finds it, the new list keeps its own index.
    						currentIndex = newPlaylist.indexOf( currentTrack );
    						if ( currentIndex == -1 )
    							currentIndex = newPlaylist.indexOfUri( currentTrack.uri );
    					}
    					else
    						currentIndex = -1;
    				}
    				if ( newPlaylist.isValidIndex( currentIndex ) )
    					newPlaylist.setCurrentIndex( currentIndex );
    			}
    			newPlaylist.playbackState = audioService.getState();
    		}
    		// Also reached when the service had no playlist, so a first load is handed straight to
    		// it.
    		audioService.setPlaylist( newPlaylist );
    		audioService.startPosition = 0;
    	}
    }
	
    /**
     * Applies the manager's results. LOADED and EXPANDED replace the local playlist with the
     * manager's copy, reapply the saved modes, hand it to the service and redraw. LOADED also
     * saves the playlist and refreshes the playback UI. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed against the old playlist before it is replaced. A service without any
				// playlist counts as playing it, so the new list is pushed to it below.
				boolean isPlayingCurrentPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	        	Playlist serviceReplacement = Audio119298_PlaylistManager.getLoadedPlaylist();
	        	if ( serviceReplacement != null )
	        	{
		        	playlist = serviceReplacement;

		        	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist( playlist );
				
					refreshList();
		        	updateShuffleIcon( getShuffleMode() );
			    	updateRepeatIcon( getRepeatMode() );
					savePlaylist();
					
		        	if ( isPlayingCurrentPlaylist )
					{
			    		audioService.setPlaylist( playlist );
			    		audioService.startPosition = 0;
					}
		        	refreshPlaybackUi();
		        	
					if ( audioService != null && isPlayingCurrentPlaylist() )
						if ( audioService.getState() == AudioService.PlaybackState.Paused )
							if ( progressBlinker != null )
								progressBlinker.stop();
	        	}
			}
			else if ( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if ( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean isPlayingCurrentPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	        	Playlist serviceReplacement = Audio119298_PlaylistManager.getLoadedPlaylist();
	        	if ( serviceReplacement != null )
	        	{
		        	playlist = serviceReplacement;

		        	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist( playlist );
					
					refreshList();
		        	updateShuffleIcon( getShuffleMode() );
			    	updateRepeatIcon( getRepeatMode() );
					
		        	if ( isPlayingCurrentPlaylist )
					{
			    		audioService.setPlaylist( playlist );
			    		audioService.startPosition = 0;
					}
	        	}
				stopRefreshAnimation();
			}
			else if ( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				
			}
			else if ( "com.ElraRia.Audio119298.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.ElraRia.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus failType = PlaylistStatus.valueOf( status );
					switch ( failType )
					{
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

    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    
    private static boolean firstStart = true;
    
    /**
     * Row to start once both the playlist and the service are ready, -1 for none; set from the
     * launch intent and consumed by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    
    private boolean 
    	timeVisible = false;
    
    /**
     * The first three keys live in getPreferences storage, while the two mode keys live in the
     * named file returned by getPrefs.
     */
    private final static String
		PREF_LIST_INDEX			= "listIndex",
		PREF_CURRENT_TRACK		= "currentTrack",
		PREF_PLAYER_STATE		= "playerState",
		PREF_REPEAT_MODE		= "REPEAT_MODE",
		PREF_PLAYLIST_MODE		= "PLAYLIST_MODE";
    
	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3 that
	 * share the requestCode field's meaning.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	
	/**
	 * Ringtone types passed to SetRingtoneService and getRingtoneTypeName; ALARM is 4, unlike its
	 * permission code 3.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Menu group ids act as action codes in onContextItemSelected, while the item id carries the
	 * row.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE 			= 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND	= 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND 		= 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK			 	= 4;
	private static final int CONTEXT_MENU_GROUP_GET_TRACK_INFO			= 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK		= 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_TRACK				= 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHING			= 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK				= 14;
	private static final int CONTEXT_MENU_GROUP_REPLAY_TRACK			= 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK				= 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK				= 17;
	private static final int CONTEXT_MENU_GROUP_CLEAR_TRACK_FLAG		= 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_CACHED_TRACK		= 19;
	
	private int displayRotation = -1;
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Only records that an instance is being retained; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A primaryColor of -1 leaves the control bar background unchanged. The second colour is
	 * always passed on to applyToolbarColors, where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int primaryColor, int colorPrimary )
	{
		if ( primaryColor != -1 )
		{
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if ( controls != null )
				controls.setBackgroundColor( toolbarColor );
		}
		applyToolbarColors( colorPrimary );
	}
	
	/**
	 * Sets accentColor from the given colour, or, for -1, from the toolbar theme's primary text
	 * colour. tintColor then becomes the theme's secondary text colour over that accent. Play,
	 * pause, prev, next and both time texts use accentColor, while shuffle and repeat use
	 * tintColor until their update methods retint them. With -1 and no toolbar theme, accentColor
	 * keeps its previous value.
	 */
	private void applyToolbarColors( int color )
	{
		if ( color == -1 )
		{
			int toolbarResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( toolbarResId != 0 )
			{
				color = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, toolbarResId ) );
				accentColor = color;
			}
		}
		else
			accentColor = color;
		tintColor = accentColor;
		
		int toolbarResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( toolbarResId != 0 )
			tintColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext(  this, toolbarResId ), accentColor );
		ImageView play = (ImageView)findViewById( R.id.play );
		if ( play != null )
			play.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		ImageView pause = (ImageView)findViewById( R.id.pause );
		if ( pause != null )
			pause.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		TextView title = (TextView)findViewById( R.id.track_title );
		if ( title != null )
			title.setTextColor( accentColor );
		TextView time = (TextView)findViewById( R.id.time_current );
		if ( time != null )
			time.setTextColor( accentColor );
		ImageView prev = (ImageView)findViewById( R.id.prev );
		if ( prev != null )
			prev.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		ImageView next = (ImageView)findViewById( R.id.next );
		if ( next != null )
			next.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		ImageView shuffle = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
			shuffle.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeat != null )
			repeat.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		TextView totalTime = (TextView)findViewById( R.id.time_total );
		if ( totalTime != null )
			totalTime.setTextColor( accentColor );
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, (LinearLayout)this.findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}
	
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * SAVE carries only the file name; the playlist itself is handed over through
	 * setLoadedPlaylist just before the intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.ElraRia.Audio119298.PlaylistManager.action.SAVE", null, Audio119298.this, Audio119298_PlaylistManager.class );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119298_playlist.json" );
		Audio119298_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}
	
	/**
	 * Binds AudioService unless it is bound or a bind is pending, binds AudioCacheService unless
	 * it is bound, and registers the three local receivers if they are missing; onStop undoes each
	 * of these. refreshPlaybackUi runs now with whatever service is known, and runs again from
	 * onServiceConnected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType( this );
        // bindRequested prevents a second bind while one from playTrack or an earlier onStart is
        // still connecting.
        if ( !serviceBound && !bindRequested )
        {
			bindRequested = true;
			Intent service = new Intent( "com.ElraRia.audio.action.START", null, this, AudioService.class );
			service.putExtra( "com.ElraRia.extra.PLAYER_TYPE", 0 );
			bindService( service, playerConnection, Context.BIND_AUTO_CREATE );
		}
		if ( !cacheBound )
		{
			bindService( new Intent( "com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

        if ( audioReceiver == null )
        {
        	IntentFilter appStatusIntentFilter = new IntentFilter( "com.ElraRia.broadcast.STATE_CHANGED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.broadcast.POSITION_CHANGED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.broadcast.TRACK_CHANGED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.broadcast.ERROR" );
        	appStatusIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
        	audioReceiver = new AudioServiceReceiver();
        	if ( audioReceiver != null )
        		localBroadcastManager.registerReceiver( audioReceiver, appStatusIntentFilter );
        }

        if ( ringtoneReceiver == null )
        {
        	IntentFilter appStatusIntentFilter = new IntentFilter( "com.ElraRia.SetRingtoneService.RINGTONE_SET" );
        	appStatusIntentFilter.addAction( "com.ElraRia.SetRingtoneService.ERROR" );
        	appStatusIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if ( ringtoneReceiver != null )
        		localBroadcastManager.registerReceiver( ringtoneReceiver, appStatusIntentFilter );
        }
        
        if ( playlistReceiver == null )
        {
        	IntentFilter appStatusIntentFilter = new IntentFilter( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_LOADED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
        	appStatusIntentFilter.addAction( "com.ElraRia.Audio119298.PlaylistManager.broadcast.ERROR" );
        	appStatusIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
        	playlistReceiver = new PlaylistManagerReceiver();
        	if ( playlistReceiver != null )
        		localBroadcastManager.registerReceiver( playlistReceiver, appStatusIntentFilter );
        }
        
        refreshPlaybackUi();
	}
	
    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds both services and unregisters every receiver, so this activity gets no
     * broadcasts while stopped. Cached views are released, and the blinking and the spinner stop.
     */
    @Override
	public void onStop()
	{
		super.onStop();
		
		if ( playlistExpandable && !Audio119298_PlaylistManager.isSaving( this ) )
		{
			savePlaylist();
		}
		
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}

		if ( serviceBound )
		{
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if ( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		
		if ( progressBlinker != null )
		{
			progressBlinker.stop();
		}
		stopRefreshAnimation();
	}
    
    
	/**
	 * Stores the pending pair, then asks the user. On yes it opens the system write-settings
	 * screen, and onActivityResult continues the flow with
	 * REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission( int ringtoneType, int position )
	{
		final int theType = ringtoneType, thePosition = position;

		this.requestCode = theType;
		this.pendingPosition = thePosition;
		
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.ElraRia" ) );
						startActivityForResult( intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						requestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog )
			{
				requestCode = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog( getString( R.string.write_settings_permission_request ), confirmListener, cancelListener );
	}
	
	/**
	 * The code is the permission type that setRingtoneWithPermission used, so it picks the
	 * ringtone type, and pendingPosition supplies the row. Any result, granted or not, clears the
	 * pending pair afterwards, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int code, String[] permissions, int[] grantResults )
	{
		switch ( code )
		{
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
	                // pendingPosition holds the list position stored by setRingtoneWithPermission.
	                setAsRingtone( pendingPosition, RINGTONE_TYPE_RINGTONE );
	            }
				break;
			}
			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
	                setAsRingtone( pendingPosition, RINGTONE_TYPE_NOTIFICATION );
	            }
				break;
			}
			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
	                setAsRingtone( pendingPosition, RINGTONE_TYPE_ALARM );
	            }
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( code, permissions, grantResults );
			}
		}
		
		requestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and closing the dialog by OK or by
	 * cancel clears showingTrackInfo. Cancelling the progress dialog cancels the running lookup
	 * and removes the dialog so it is rebuilt next time.
	 */
	@Override
    protected Dialog onCreateDialog( int id )
    {
   	 	Dialog dialog;
   	 	switch ( id )
   	 	{
	    	case DIALOG_TRACK_INFO:
	    		LayoutInflater inflater = LayoutInflater.from( this );
	    		trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder builder = new AlertDialog.Builder( Audio119298.this );
				dialog = builder.setTitle( R.string.audio_context_menu_track_info )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
		   	       	public void onClick( DialogInterface dialog, int whichButton )
		   	       	{
		   	       		showingTrackInfo = false;
		   	       	}
				} )
	            .setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
			   	       	showingTrackInfo = false;
					}
				} )
				.create();
	    		break;
	    	case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog( this );
	            progressDialog.setMessage( getString( R.string.getting_track_info ) );
	            progressDialog.setIndeterminate( true );
	            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( infoTask != null ) 
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					}
	            } );
	            dialog = progressDialog;
	            break;
	 	 	default:
	 	 		dialog = super.onCreateDialog( id );
	 	 		break;
	 	 }
   	 	
   	 	return dialog;
    }
    
	/**
	 * DIALOG_TRACK_INFO fills five sections and shows a section's heading, divider and text only
	 * when its string is non-empty. DIALOG_GET_TRACK_INFO starts the lookup for pendingItem each
	 * time the progress dialog is prepared. Live streams fetch stream metadata, asset items read
	 * tags from the packaged file, and other items use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
 	 	switch ( id )
 	 	{
	    	case DIALOG_TRACK_INFO:
				// The views are filled only while showingTrackInfo is set, which every callback
				// sets just before showDialog.
				if ( showingTrackInfo )
				{
			    	if ( trackInfoView != null )
			    	{
						TextView titleView;
						View heading, line;
						TextView textView;
						
			    		titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
						if ( titleView != null )
							titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
						
						heading = trackInfoView.findViewById( R.id.artist_heading );
						line = trackInfoView.findViewById( R.id.artist_line );
						textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility( View.VISIBLE );
							if ( line != null )
								line.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackInfoArtist );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility( View.GONE );
							if ( line != null )
								line.setVisibility( View.GONE );
							if ( textView != null )
								textView.setVisibility( View.GONE );
						}
						
						heading = trackInfoView.findViewById( R.id.album_heading );
						line = trackInfoView.findViewById( R.id.album_line );
						textView = (TextView)trackInfoView.findViewById( R.id.album_text );
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility( View.VISIBLE );
							if ( line != null )
								line.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackInfoAlbum );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility( View.GONE );
							if ( line != null )
								line.setVisibility( View.GONE );
							if ( textView != null )
								textView.setVisibility( View.GONE );
						}
						
						heading = trackInfoView.findViewById( R.id.year_heading );
						line = trackInfoView.findViewById( R.id.year_line );
						textView = (TextView)trackInfoView.findViewById( R.id.year_text );
						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility( View.VISIBLE );
							if ( line != null )
								line.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackInfoYear );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility( View.GONE );
							if ( line != null )
								line.setVisibility( View.GONE );
							if ( textView != null )
								textView.setVisibility( View.GONE );
						}
						
						heading = trackInfoView.findViewById( R.id.shoutcast_heading );
						line = trackInfoView.findViewById( R.id.shoutcast_line );
						textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility( View.VISIBLE );
							if ( line != null )
								line.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackInfoShoutcast );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( heading != null )
								heading.setVisibility( View.GONE );
							if ( line != null )
								line.setVisibility( View.GONE );
							if ( textView != null )
								textView.setVisibility( View.GONE );
						}
						
						heading = trackInfoView.findViewById( R.id.description_heading );
						line = trackInfoView.findViewById( R.id.description_line );
						textView = (TextView)trackInfoView.findViewById( R.id.description_text );
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( heading != null )
								heading.setVisibility( View.VISIBLE );
							if ( line != null )
								line.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackInfoDescription );
								textView.setVisibility( View.VISIBLE );
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null )
								{
									// The scroll is posted so it runs after layout, when the
									// restored offset can be reached.
									scrollView.post( new Runnable() { 
										@Override
								        public void run() { 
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
							if ( textView != null )
								textView.setVisibility( View.GONE );
						}
			    	}
				}
				break;
	    	case DIALOG_GET_TRACK_INFO:
				// A final local copy lets the anonymous callbacks keep using the item after the
				// field is cleared.
				final AudioItem pendingItem = this.pendingItem;
				if ( pendingItem == null )
				{
					// With nothing to fetch, the progress dialog is removed and a toast shown in a
					// later main-thread message rather than during this prepare call.
					if ( mainHandler != null )
					{
						mainHandler.post( new Runnable() {
							@Override
							public void run()
							{
								removeDialog( DIALOG_GET_TRACK_INFO );
								Toast.makeText( Audio119298.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
							}
						} );
					}
					break;
				}
				
				// For live items stream info is downloaded only when the url differs from
				// lastBadUrl. Otherwise the dialog opens with DownloadResult.empty().
				if ( pendingItem.type.isLiveStream() )
				{
					if ( isNewUrl( pendingItem.uri ) )
					{
						this.pendingItem = pendingItem;
						Downloader.DownloadListener callback = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded( DownloadResult response )
							{
								DownloadResult responseFound = response != null ? response : DownloadResult.empty();
								showTrackInfoDialog( pendingItem, responseFound );
							}

							@Override
							public void onError( String url, int code )
							{
								// An unreachable server (-1) or a malformed URL (-3) is kept, so
								// that stream is not asked again.
								if ( code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION )
									lastBadUrl = url;
							}
						};
						Downloader task = new Downloader( callback );
						infoTask = task;
						task.execute( pendingItem.uri );
					}
					else
					{
						showTrackInfoDialog( pendingItem, DownloadResult.empty() );
					}
				}
				else
				{
					this.pendingItem = pendingItem;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo( TrackInfo response )
						{
							// Without a read tag (null) the dialog shows the title and description
							// alone.
							if ( response != null )
							{
								trackInfoTitle = pendingItem.title;
								trackInfoArtist = response.artist;
								trackInfoAlbum = response.album;
								trackInfoYear = response.year;
								trackInfoShoutcast = "";
								trackInfoDescription = pendingItem.description;
							}
							else
							{
								showTrackInfoDialog( pendingItem, DownloadResult.empty() );
								return;
							}
							
							Handler handler = mainHandler;
							if ( handler != null )
							{
								Runnable showDialogTask = new Runnable() {
									@Override
									public void run()
									{
										removeDialog( DIALOG_GET_TRACK_INFO );
										infoTask = null;
										Audio119298.this.pendingItem = null;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( DIALOG_TRACK_INFO );
									}
								};
								handler.post( showDialogTask );
							}
						}
					};
					// The asset path is the item uri prefixed by the playlist folder and a slash,
					// or the uri alone when there is no folder. Example: folder music and uri
					// a.mp3 open music/a.mp3.
					if ( pendingItem.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask( callback );
						infoTask = task;
						try
						{
							String filename = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ( folder == null || "".equals( folder ) )
								folder = "";
							else
								folder += "/";
							filename = folder + filename;

							AssetFileDescriptor afd = getAssets().openFd( filename );
							task.execute( afd );
						}
						catch ( IOException e )
						{
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if ( mainHandler != null )
							{
								mainHandler.post( new Runnable() {
									@Override
									public void run()
									{
										removeDialog( DIALOG_GET_TRACK_INFO );
										trackInfoArtist = pendingItem.artist;
										trackInfoAlbum = pendingItem.album;
										trackInfoYear = pendingItem.year;	
										trackInfoTitle = pendingItem.title;
										trackInfoDescription = pendingItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( DIALOG_TRACK_INFO );
									}
								} );
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask( callback );
						infoTask = task;
						task.execute( pendingItem.uri );
					}
				}
				break;
			default:
				break;
		}
	}
	
    /**
     * Saves the list scroll position on every pause, so restoreListPosition can return to it, and
     * clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause()
    {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
    public void onResume()
    {
        super.onResume();
	}

	/**
	 * Saves the values onCreate reads back: the pending lookup item, the last failed stream url,
	 * the dialog flag and texts, the live scroll offset of the info dialog, the spinner and
	 * refresh flags and the status text.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		if ( pendingItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		outState.putString( "LastBad7Html", lastBadUrl );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
    
	private CacheSyncTask pendingTask;

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists the manager's stored status decides what happens on return:
		// EXPANDED triggers a fresh expansion and SAVED a reload.
		if ( playlistExpandable )
		{
        	AdLoader.reset();
			PlaylistStatus managerStatus = Audio119298_PlaylistManager.readStatus( this );
			if ( managerStatus == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( managerStatus == PlaylistStatus.SAVED )
			{
				// reload a saved playlist only when it is older than one day
				loadPlaylist( 24 * 60 * 60 * 1000 );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	private Toast toast;

	/**
	 * Also records the text in statusText, which other handlers compare with no_track and which is
	 * saved across recreation.
	 */
	private void setTrackTitleText( String text )
	{
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( text );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
}
