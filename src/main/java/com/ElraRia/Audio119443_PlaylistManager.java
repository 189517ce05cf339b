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

/**
 * An {@link IntentService} subclass for handling asynchronous requests (expressed as
 * {@link Intent}s) to load, expand, save and cancel playlists.
 */
public class Audio119443_PlaylistManager extends IntentService
{
	private LocalBroadcastManager localBroadcaster;		// for broadcasting to Activity

	/**
	 * Read and written from the worker thread in onHandleIntent and from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Playlist load/expand/save status.
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;	// Loads and saves playlist files
	private volatile Playlist.PlaylistExpander playlistExpander;	// Expands a playlist  
	/**
	 * Static, so it outlives each service instance. It is replaced by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	// Package constants
	  // Action parameters
	static final String PLAYLIST_MANAGER_STRING      = "com.ElraRia.Audio119443.PlaylistManager";
	static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_STRING + ".";
	static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	  // Broadcast identifiers
	static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_STRING + ".broadcast.";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	// Extras
	static final String PLAYLIST_MANAGER_EXTRA = "com.ElraRia.PlaylistManager.extra";
	static final String PLAYLIST_MANAGER_EXTRA_FILENAME        = PLAYLIST_MANAGER_EXTRA + ".FILENAME";
	static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + ".MAX_AGE_MILLISECS";
	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID     = PLAYLIST_MANAGER_EXTRA + ".PLAYLIST_ID";
	static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID      = PLAYLIST_MANAGER_EXTRA + ".FILES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID     = PLAYLIST_MANAGER_EXTRA + ".TITLES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA + ".DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".TRACK_TYPES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA + ".SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS          = PLAYLIST_MANAGER_EXTRA + ".STATUS";
	// SharedPreferences file and preference keys
	static final String PLAYLIST_MANAGER_PREFS_FILE            = PLAYLIST_MANAGER_STRING;
	static final String PLAYLIST_MANAGER_PREFS_STATUS          = "STATUS";

	/**
	 * Builds a LOAD request with the age check disabled. Without this extra, onHandleIntent would
	 * apply its one-day default.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, 
			packageContext, Audio119443_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// The cast is needed: getLongExtra returns its default when the extra was stored as an
		// int.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Creates an empty IntentService.
	 */
	public Audio119443_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio119443_PlaylistManager");
	}

	/**
	 * Loads a Playlist object from a file.
	 *
	 * @param filename the name of the file to load
	 * @param maxAgeMillisecs the maximum age of the loaded file --  pass 0 to disable the check
	 * @return Playlist the loaded Playlist, or null if loading fails for any reason
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long now;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;

		try
		{
			// The time is taken before loading, so the age is measured from when the load began.
			now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// An interrupted load returns null without touching status, so the caller's
			// LOADING status stays. A failed load sets ERROR_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				// Did we just load an out-of-date playlist?
				long timeChecked = playlistLoader.timestamp;
				// Example: now = 100,000,000 and timeChecked = 10,000,000 gives an age of
				// 90,000,000, over a one-day limit of 86,400,000, so STALE. A negative age (a
				// check time in the future) is also STALE.
				long ageMillisecs = now - timeChecked;
				if ((maxAgeMillisecs > 0) && 
					((ageMillisecs < 0) ||
					(ageMillisecs > maxAgeMillisecs)))
				{
					// We just loaded a playlist that's too old.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Convert the loaded file into a playlist.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before any broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns the latest playlist status, looked up from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = packageContext.
			getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The stored string must match a PlaylistStatus constant name, so renaming a constant
			// changes how saved values read. A missing key gives UNKNOWN.
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio119443_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Saves a Playlist object to a file. This also updates the status
	 * in shared preferences.
	 *
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast. Only success returns early.
		if (playlist != null)
		{
			if (filename != null)
			{
				if (!"".equals(filename))
				{
					setStatus(PlaylistStatus.SAVING);
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader == null) return;

					try
					{
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		// We didn't save the playlist.
		// Set the Status: ERROR_SAVING
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast to the rest of the app with an ERROR_SAVING status.
		broadcastError(filename, null);
	}

	/**
	 * Sets the local, in-memory status value and saves it
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Save this status locally ...
		status = newStatus;
		// Save this status to SharedPreferences file ...
		saveStatus(PLAYLIST_MANAGER_PREFS_STATUS, newStatus);
	}

	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper packageContext)
	{
		PlaylistStatus status = readStatus(packageContext);
		if ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		// Not loading or expanding.
		return false;
	}

	static boolean isExpanding(ContextWrapper packageContext)
	{
		PlaylistStatus status = readStatus(packageContext);
		if ((status == PlaylistStatus.EXPANDING)) return true;
		// Not expanding
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper packageContext)
	{
		PlaylistStatus status = readStatus(packageContext);
		if ((status == PlaylistStatus.SAVING))
			return true;
		if ((status == PlaylistStatus.EXPANDING))
			return true;
		// Not saving or expanding.
		return false;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so anyone calling readStatus after the following broadcast sees
	 * the new status.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		// Save it to SharedPreferences file.
		SharedPreferences prefs = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, newStatus.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the last value passed to setStatus, so callers set status before calling this.
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts to the rest of this app
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save that is already running is left alone. Only loading or saving started under
		// another status gets interrupted.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
		{
			// If the loader has started a loading or saving task, interrupt it
			if ((playlistLoader.isPending()) || (playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * PlaylistManager is started with an action that indicates what to do with
	 * the current Playlist or with a Playlist file.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
			{
				// We got the load intent. Do the following:
				// Set status: LOADING
				setStatus(PlaylistStatus.LOADING);

				// Maximum age of the loaded playlist:
				final long maxAgeMillisecs = intent.getLongExtra(
					PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// number of milliseconds in a day
				final String filename = intent.getStringExtra(
					PLAYLIST_MANAGER_EXTRA_FILENAME);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast to the rest of the app an ERROR_LOADING status.
					broadcastError(filename,null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over any loaded result. This includes an expander cancelled by
				// an earlier EXPAND in this instance.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					                       || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// We got a cancel or interrupt message while loading.
					// Broadcast to the rest of the app with a CANCELLED_LOADING status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null)
				{
					// Broadcast to the rest of the app that the playlist is now  
					// available for use.
					broadcastPlaylistLoaded(newPlaylist, filename);
					return;
				}
				// Broadcast the reason why the playlist wasn't loaded
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, 
					status.name());
				broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcast);
				return;
			} 
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the shared static playlist, not one carried in the intent.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// See if we're supposed to auto-save after expand:
				boolean saveAfter = false;
				String playlistId = playlist.id;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String saveFilename = "";

				// All four IDs must name string-array resources. The default 0 names none.
				filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Only an empty filename turns off saving. A missing one (null) leaves it to the
				// extra, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename))
					saveAfter = intent.getBooleanExtra(
						PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) 
				{
					// We got a cancel message before expanding.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast to the rest of the app with a CANCELLED_EXPANDING status.
					broadcastError(null, playlist.id);
					return;
				}	
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null)
						{
							String[] fileBases = resources.getStringArray(filesResId);
							String[] formattedTitles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.language = playlist.language;
							playlistExpander.author = playlist.author;
							playlistExpander.copyright = playlist.copyright;
							expandedPlaylist = playlistExpander.expand(fileBases, formattedTitles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked even when expand returned a playlist, so a cancel during expansion
				// overrides the result.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// We got a cancel or interrupt message while expanding.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast a CANCELLED_EXPANDING status to the rest 
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist. The broadcast and
					// currentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast to the rest of the app that the playlist is now  
					// available for use: EXPANDED
					broadcastPlaylistExpanded(expandedPlaylist);
					// Saving comes after the EXPANDED broadcast, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfter) 
					{
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else	// expandedPlaylist == null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast to the rest of the app with an ERROR_EXPANDING status.
					broadcastError(null, playlistId);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				 
				// Save the currentPlaylist to filename.
				final String filename = intent.getStringExtra(
					PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null currentPlaylist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel reaches
	 * work already running instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Got a new intent ...
		if (intent != null)
		{
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))
			{
				// ... If we receive a cancel intent, interrupt loading
				// and expanding, and stop the service.
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// A cancel intent is still handed to super, which queues it, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends a broadcast message to the rest of this app telling it to display
	 * the newly-loaded playlist.
	 *
	 * @param playlist the newly-loaded playlist to be presented
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		// Send message to refresh display of this playlist
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the static currentPlaylist
		Audio119443_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Sends a broadcast message to the rest of this app telling it to display
	 * the newly-expanded playlist.
	 *
	 * @param playlist the newly-expanded playlist to be presented
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		// Send message to refresh display of this playlist
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the static currentPlaylist
		Audio119443_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcaster.sendBroadcast(broadcast);
	}

}
