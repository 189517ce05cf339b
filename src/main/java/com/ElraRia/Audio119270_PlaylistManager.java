/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * helpers can read progress from any context. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND builds on and SAVE writes
 * out. A CANCEL intent is caught in onStartCommand before it is queued, marking the running loader
 * or expander cancelled so that onHandleIntent ends with a cancelled status.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119270_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances in the process; holds the last playlist loaded or expanded, or the
	 * one passed to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced on each load or save; onDestroy and onStartCommand set its state to CANCELLED to
	 * stop it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirror of the value last persisted by setStatus; it feeds the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio119270_PlaylistManager()
	{
		super("Audio119270_PlaylistManager");
	}


	// 
	// Public helpers.
	// 

	public static String getActionPrefix()
	{
		return "com.ElraRia.Audio119270.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio119270_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		if ( status == PlaylistStatus.EXPANDING )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		// EXPANDING counts as loading here and also as saving in isSaving, so callers treat an
		// expand as both.
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check, so a file read through this
	 * intent is accepted however old it is.
	 */
	static Intent buildLoadIntent( Context context, String filename )
	{
		Intent i = new Intent( "com.ElraRia.Audio119270.PlaylistManager.action.LOAD", null, context, Audio119270_PlaylistManager.class );

		i.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", filename );
		i.putExtra( "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		
		return i;
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the last step of whichever instance
	 * ran, even after the service has stopped; it is UNKNOWN when nothing was ever written. A
	 * stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.ElraRia.Audio119270.PlaylistManager", MODE_PRIVATE );
		
		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		Audio119270_PlaylistManager.currentPlaylist = playlist;
	}


	// 
	// Private helpers.
	// 
	
	private void broadcastError( String filename, String playlistId )
	{
		// Reports the status set just before the call; filename and playlist id are added only
		// when non-null, so receivers can tell which request failed.
		Intent intent = new Intent();
		
		intent.setAction( getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null )
		{
			intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		this.broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		
		intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", filename );
		
		this.broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * Returns the playlist only when the load finished and the file is fresh enough. Otherwise it
	 * returns null, with status STALE, ERROR_LOADING or NOT_FOUND, or with the status unchanged
	 * when the loader was cancelled, which the caller detects through the loader itself.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Audio119270_PlaylistManager.this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if ( Audio119270_PlaylistManager.this.loader != null )
		{
			try
			{
				// Taken before loading so the time spent reading does not add to the age.
				long timeNow = System.currentTimeMillis();

				Audio119270_PlaylistManager.this.loader.load( Audio119270_PlaylistManager.this, filename );
				
				if ( !Audio119270_PlaylistManager.this.loader.isCancelled() && !Audio119270_PlaylistManager.this.loader.hasFailed() )
				{
					long playlistAgeMillis = timeNow - Audio119270_PlaylistManager.this.loader.timestamp;
					
					// Example: a max age of 86,400,000 ms (24 h) and a timestamp 25 h before
					// timeNow give an age of 90,000,000 ms, so the result is STALE and null. A
					// timestamp after timeNow gives a negative age, which is also STALE. A max age
					// of 0 or less accepts any age.
					if ( maxAgeMillis > 0 && ( playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = Audio119270_PlaylistManager.this.loader.getPlaylist( Audio119270_PlaylistManager.this );
						setStatus( PlaylistStatus.FRESH );
						// The audio service learns of the playlist here; currentPlaylist is set
						// later by onHandleIntent, and only if the request was not cancelled.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( Audio119270_PlaylistManager.this.loader.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	// This method is called on worker threads (i.e. not the GUI thread!).
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A missing playlist or an empty filename fails at once with ERROR_SAVING and an error
		// broadcast, without creating a loader.
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		// Overwrites the loader field, so onDestroy sees this save loader; the SAVING status set
		// above keeps onDestroy from cancelling it.
		Audio119270_PlaylistManager.this.loader = new Playlist.PlaylistLoader( playlist );
		if ( Audio119270_PlaylistManager.this.loader != null )
		{
			try
			{
				Audio119270_PlaylistManager.this.loader.save( Audio119270_PlaylistManager.this, filename );
				// Only reached when save returns without throwing; receivers then get
				// PLAYLIST_SAVED with the filename.
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}
	
	private void setStatus( PlaylistStatus status )
	{
		// Field first, then shared preferences, so this instance and the static readers agree;
		// commit writes synchronously on the calling thread, which here is the worker thread.
		this.status = status;
		persistStatus( "STATUS", status );
	}
	
	private void persistStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( "com.ElraRia.Audio119270.PlaylistManager", MODE_PRIVATE );
		
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
				
			if ( prefsEditor != null )
			{
				prefsEditor.putString( key, status.name() );
				prefsEditor.commit();
			}
		}
	}

	
	// 
	// Public overrides.
	// 

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast helper relies on it being set.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// If we're not in the middle of saving the playlist, then cancel
		// the loading process (if we were loading a playlist).
		if ( this.status != PlaylistStatus.SAVING )
		{
			if (
				( this.loader != null )
				&&
				( this.loader.isPending() || this.loader.isRunning() )
			)
			{
				// loadPlaylist and onHandleIntent read this state back through isCancelled.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If we're in the middle of expanding a Playlist, then cancel
		// the expander (if we were expanding a playlist).
		if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent runs requests one by one and
			// would only see this intent after the current one finished. The call to super still
			// queues the intent, and onHandleIntent then ignores it.
			if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				this.cancelled = true;
				if ( this.loader != null )
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null )
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}
		
		String action = intent.getAction();
		
		if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
		{
			// Status goes to LOADING before validation, so a bad filename ends on ERROR_LOADING
			// rather than on an earlier request's status.
			setStatus( PlaylistStatus.LOADING );

			String filename = intent.getStringExtra( "com.ElraRia.PlaylistManager.extra.FILENAME" );
			// If no '*.max_age_millisecs' extra provided, default to 24 hours
			long maxAgeMillis = intent.getLongExtra( "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L );
			
			if ( filename == null || "" .equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			Playlist playlist = loadPlaylist( filename, maxAgeMillis );
			
			// Checked before the null test, so a cancelled load reports CANCELLED_LOADING rather
			// than PLAYLIST_NOT_LOADED; the cancelled flag and the expander are checked as well as
			// the loader.
			if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			
    		// A null playlist without a cancel means STALE, NOT_FOUND or ERROR_LOADING, and that
    		// status name travels in the STATUS extra.
    		if ( playlist == null )
    		{
    			Intent broadcastIntent = new Intent();
    			
    			broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
    			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    			broadcastIntent.putExtra( "com.ElraRia.PlaylistManager.extra.STATUS", this.status.name() );
    			broadcastIntent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", filename );
    			this.broadcastManager.sendBroadcast( broadcastIntent );
    			return;
    		}
    		
			// Send broadcast message that we've just loaded a Playlist!
			if ( playlist != null )
			{
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				
				// Published only after all checks pass, so receivers of PLAYLIST_LOADED can read
				// it through getCurrentPlaylist.
				Audio119270_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra( "com.ElraRia.PlaylistManager.extra.FILENAME", filename );
				broadcastIntent.putExtra( "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
				
				broadcastManager.sendBroadcast( broadcastIntent );
			}
		}
		else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			
			Playlist playlist = null;
			// Expanding builds on whatever was loaded last; with none, the request ends on
			// ERROR_EXPANDING with no ids.
			Playlist currentPlaylist = Audio119270_PlaylistManager.currentPlaylist;
			if ( currentPlaylist != null )
			{
				String playlistId = currentPlaylist.id;
				// Each resource id names a string array; the four arrays are passed to the
				// expander in this order.
				int filesResId = intent.getIntExtra( "com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra( "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId = intent.getIntExtra( "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId = intent.getIntExtra( "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				String filename = intent.getStringExtra( "com.ElraRia.PlaylistManager.extra.FILENAME" );
				// A null filename passes the empty-string test, so a save requested without one
				// reaches savePlaylist and fails there with ERROR_SAVING.
				boolean saveAfterExpanding =
					(
						!"" .equals( filename )
						&&
						intent.getBooleanExtra( "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false )
					);

				if ( this.cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPlaylist.id );
					return;
				}
				else if ( currentPlaylist != null )
				{
					Resources resources = getResources();
					if ( resources != null )
					{
						this.expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
						if ( this.expander != null )
						{
							String[] files = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );
							
							// The id and title go to the constructor; the remaining header fields
							// are copied here from the current playlist.
							this.expander.description = currentPlaylist.description;
							this.expander.language = currentPlaylist.language;
							this.expander.author = currentPlaylist.author;
							this.expander.copyright = currentPlaylist.copyright;
							playlist = this.expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				// A cancel takes precedence over a built playlist, so an expand cancelled partway
				// never replaces currentPlaylist.
				if ( this.expander != null && this.expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				else if ( playlist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( currentPlaylist );
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				
				// Send broadcast message that we've just expanded a Playlist!
				if ( playlist != null )
				{
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					
					// Replacing the static playlist here means a later SAVE, or the save below,
					// writes the expanded version.
					Audio119270_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra( "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
					
					broadcastManager.sendBroadcast( broadcastIntent );
				}
				
				if ( saveAfterExpanding )
				{
					savePlaylist( playlist, filename );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
		}
		else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
		{
			// savePlaylist itself checks for a null current playlist and an empty filename and
			// turns either into ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			String filename = intent.getStringExtra( "com.ElraRia.PlaylistManager.extra.FILENAME" );
			savePlaylist( Audio119270_PlaylistManager.currentPlaylist, filename );
		}
		else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
		{
			// Cancellation is handled in onStartCommand().
			;
		}
	}

}
