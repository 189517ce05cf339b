/*
 * Runs playlist loading, expansion from resource arrays, and saving on the IntentService worker
 * thread, taking queued LOAD, EXPAND and SAVE intents one at a time. CANCEL is acted on at once in
 * onStartCommand on the main thread, which is why the loader, expander and cancel flag are
 * volatile fields that both threads see. Each step first records a PlaylistStatus in memory and in
 * SharedPreferences, so other components can poll it through readStatus. Results go out as local
 * broadcasts. The playlist being worked on sits in a static field that callers set and read
 * through the static accessors.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119304_PlaylistManager extends IntentService {
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers; LOAD and EXPAND
	 * replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; it also supplies the
	 * STATUS extra of error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each replaced per operation so a CANCEL arriving on the main thread reaches whatever is
	 * running now.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio119304_PlaylistManager()
	{
		super("Audio119304_PlaylistManager");
    }
	
    /**
     * Ends with a dot so action names can be appended; the preferences name is this string minus
     * that last character.
     */
    public static String getActionPrefix()
    {
    	return "com.ElraRia.Audio119304.PlaylistManager.";
    }
	
	/**
	 * MAX_AGE 0 turns off the staleness check in loadPlaylist; an intent without the extra gets a
	 * one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.ElraRia.Audio119304.PlaylistManager.action.LOAD", null, context, Audio119304_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Reads the status persisted by saveStatus, returning UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    	
    	if (preferences != null && preferences.contains("STATUS"))
    	{
    		// valueOf throws IllegalArgumentException if the stored text is not an enum constant
    		// name.
    		retval = PlaylistStatus.valueOf((preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
    	}
    	
    	return retval;
    }

    // this is called when service is actually created by the framework
    @Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts depend on this manager, so no broadcast can be sent before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // This runs before the intent is queued, so a CANCEL takes effect while an earlier LOAD or
        // EXPAND is still in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119304.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				// cancel current operation if any
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
            } 
        }

		// Every intent, CANCEL included, is still passed to super and queued; onHandleIntent then
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119304.PlaylistManager.action.LOAD".equals(action)) {
				// Set before any work so readStatus reports LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// The fallback is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeMilliSecs =  intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				
				Playlist playlist = null;
				
				// A null or empty filename never reaches the loader and yields ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					 
					broadcastError(filename, null);
					return;
				}

				// if while loading - cancel requested or loader and / or expander object explicitly asked to cancel
				// then set state accordingly to cancelled and broadcast
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						    
					    broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
					    broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				   
					   broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS is STALE, NOT_FOUND or ERROR_LOADING. A loader that failed without
					// throwing also reports ERROR_LOADING.
					broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
            } else if ("com.ElraRia.Audio119304.PlaylistManager.action.EXPAND".equals(action)) {
				// Expands the current playlist using four string-array resource ids passed as
				// extras; each defaults to 0 when absent.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				playlist = currentPlaylist;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					int playlistFilesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");  // null if no filename defined for this playlist.
					
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					
					// A cancel that arrived before expansion began skips the resource work
					// entirely.
					if (cancelled)
					{
						playlist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
	
						if (resources != null)
						{
							// The constructor takes only id and title, so the other metadata is
							// copied onto the expander before expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	
							if (expander != null)
							{
								String[] files = resources.getStringArray(playlistFilesResId);
								String[] names = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
								
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								
								// The expanded result is a new Playlist built from the four
								// arrays; the original one stays in currentPlaylist until the
								// success branch below.
								playlist = expander.expand(files, names, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}

				// A cancel during expand or build wins over a built playlist.
				if (expander != null && expander.isCancelled())
				{
					playlist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						    
						broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				   
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs on the same worker thread after the EXPANDED broadcast, moving
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			} else if ("com.ElraRia.Audio119304.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
            } else if ("com.ElraRia.Audio119304.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand instead
            }
        }
    }

    /**
     * Keeps the in-memory copy for this instance and persists it for readStatus callers. Call it
     * before broadcastError, because that broadcast reads the field.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

    	saveStatus(STATUS_KEY, status);
    }

    private static final String STATUS_KEY = "STATUS";
	
    private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = this.getSharedPreferences(Audio119304_PlaylistManager.getActionPrefix().substring(0, Audio119304_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made just after sees the new value.
				editor.commit();
			}
		}
	}
    
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, with status set to
	 * match; a cancelled load leaves status at LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		// Held in the field rather than a local so onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the playlist's age.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// cancelled or failed: no playlist
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: now 10,000, timestamp 4,000 and max age 5,000 give freshness 6,000,
					// which exceeds 5,000 and is STALE. A timestamp later than now gives a
					// negative freshness, which is also STALE.
					long freshness = nowMilliSecs - loader.timestamp;
					
					if (maxAgeMilliSecs > 0L && (freshness < 0 || freshness > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh playlist is built and passed to AudioService.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field; the SAVING status set here is
	 * what stops onDestroy from cancelling that loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && "".equals(filename) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    private void broadcastPlaylistSaved(String filename)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
	   
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is the in-memory status at call time. Filename and playlist id are added
     * only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, so a save can finish. A
     * running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy ()
    {
    	// cancel loading unless saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	// cancel expanding too if still running ...
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
}
