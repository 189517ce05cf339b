/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * load reads a file through Playlist.PlaylistLoader with an optional age limit, expand builds a
 * new playlist from the current one plus four resource string arrays and can then save it, and
 * save writes the current playlist. The current playlist sits in a static field that other classes
 * read and set. Every stage is stored as a status name in SharedPreferences, so the static status
 * queries can report progress to other components. Cancel is handled in onStartCommand, which runs
 * on the main thread, through volatile fields that the worker checks.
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

public class Audio119284_PlaylistManager extends IntentService
{
	// action strings
	private static final String ACTION_LOAD = "com.ElraRia.Audio119284.PlaylistManager.action.LOAD";
	/**
	 * Acted on only in onStartCommand; the queued copy that reaches onHandleIntent does nothing.
	 */
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119284.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119284.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119284.PlaylistManager.action.SAVE";
	
	// broadcast strings
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119284.PlaylistManager.broadcast.ERROR";
	
	// extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name, which tells receivers of error and not-loaded broadcasts
	 * which stage ended the job.
	 */
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	
	/**
	 * Only handed out through getPrefix; nothing here reads or writes keys with it.
	 */
	private static final String PREF_PREFIX = "com.ElraRia.Audio119284.PlaylistManager.";
	private static final String PREFS_NAME = "com.ElraRia.Audio119284.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Only ever set to
	 * true, so once set, later load and expand jobs handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a service instance; replaced only by a successful load or expand, or
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the stored status; broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio119284_PlaylistManager()
	{
		// Name of the worker thread that runs onHandleIntent.
		super("Audio119284_PlaylistManager");
	}
	
	// static methods for other app classes who want to start the service
	
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119284_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load succeeds and passes the age check; in every other case
	 * it returns null and leaves the reason in the stored status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
		    try
		    {
		    	// Taken before loading, so the time spent reading the file does not count toward
		    	// the playlist's age.
		    	long curTimeMilliSecs = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
		    	if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
		    	{
		    		// job canceled: do nothing; a failed job sets ERROR_LOADING
		    		if (playlistLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    	else
		    	{
		    		// Example: now 1,000,000 ms and last save 400,000 ms give an age of 600,000
		    		// ms, which is fresh under the 86,400,000 ms default. A negative age means a
		    		// save time in the future, and that also counts as stale.
		    		long timeSinceLastSaveMilliSecs = curTimeMilliSecs - playlistLoader.timestamp;
	
		    		// check most recent update time if applicable
		    		if (maxAgeMilliSecs > 0 &&
		    			(timeSinceLastSaveMilliSecs < 0 ||
		    			 timeSinceLastSaveMilliSecs > maxAgeMilliSecs))
		    		{
						// The playlist stays null, so onHandleIntent sends the not-loaded
						// broadcast carrying STALE.
						updateStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
			    		playlist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
		    		}
		    	}
		    }
		    catch (FileNotFoundException fnfe)
		    {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException ioe)
		    {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}

    	return playlist;		
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		return PREF_PREFIX;
	}
	
	/**
	 * Sets the playlist that later expand and save jobs work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, stores ERROR_SAVING and sends an error
	 * broadcast without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else
		{
			// Storing SAVING keeps onDestroy from cancelling the loader and makes
			// isSavingOrExpanding report true.
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field and the preferences together, so both the broadcasts and the static
	 * queries see the same stage.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		
		storeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a status query that follows in another component
				// reads the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the stored preference rather than the instance field, so it works without a
		// reference to the service.
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		
		// An expand also counts as loading.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// An in-progress save is allowed to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status.
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so even an invalid request
				// leaves a status behind.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, one day; newLoadIntent overrides it with 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60000);
				
				if (filename == null ||
					"".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled ||
						playlistLoader != null && playlistLoader.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist a previous load or setCurrentPlaylist left in the
				// static field.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String filename = null;
				boolean saveAfter = false;
				Resources resources = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns saving off. A null filename still passes, and
					// savePlaylist then stores ERROR_SAVING.
					saveAfter = saveAfter && !"".equals(filename);
	
					// Cancellation is checked only once before expanding; a cancel during
					// expansion is caught through the expander afterwards.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						if (playlist == null)
						{
							// do nothing
						}
						else
						{
							resources = getResources();
							if (resources == null)
							{
								// do nothing
							}
							else 
							{
								// Seeded with the source id and title; the other metadata is
								// copied across below.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
	
									playlistExpander.description = playlist.description;
									playlistExpander.language = playlist.language;
									playlistExpander.author = playlist.author;
									playlistExpander.copyright = playlist.copyright;
									
									// The four arrays are passed in parallel as files, titles,
									// descriptions and track types, and the expander's build
									// produces the new playlist.
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} // else can't expand playlist
							}
						}
					}
						
					// A cancelled expander wins over a result, so a cancelled expansion never
					// becomes the current playlist.
					if (playlistExpander != null &&
						playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers can fetch the expanded
							// playlist by id.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						// Saving runs only after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; the intent supplies only the filename.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand() (below) so that it
				// takes effect while a job is still running.
			}		
		}
	}
	
	/**
	 * Runs on the main thread while the worker may be busy, which is why cancellation is handled
	 * here rather than in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					// The loader's state is set directly; its load and the check in onHandleIntent
					// read it on the worker.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, cancel intents included.
		return super.onStartCommand(intent, flags, startId);
	}
}
