package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ElraRia.Playlist.PlaylistExpander;
import com.ElraRia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a job that is already running. Each status
 * change is also written to shared preferences, so readStatus can report it from outside the
 * service.
 */
public class Audio119437_PlaylistManager extends IntentService {

	/**
	 * Volatile fields are written from the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Once set by CANCEL, this stays true for the life of this service instance. Every later LOAD
	 * or EXPAND in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
    
    public Audio119437_PlaylistManager() {
        super("Audio119437_PlaylistManager");
    }

    
    /** 
     * available actions (see onHandleIntent for details):
     * LOAD
     * SAVE
	 * EXPAND
	 * CANCEL
     */
    
    /**
     * action & extra constants
     */
    
    // action constants
    public final static String ACTION_PREFIX = "com.ElraRia.Audio119437.PlaylistManager.";
    // input actions
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // broadcast actions
    public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // shared preferences holding the status
	public final static String SHARED_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	// extra constants
    public final static String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    	
    
    // current playlist loaded
    private static Playlist currentPlaylist;
    
    /**
     * creates an intent that loads a playlist whatever its age
     * 
     * @param context context to use for the destination
     * @param fileName file name to load from
     * @return the intent to start this service with
     */
    static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 makes loadPlaylist skip the age check.
		Intent intent = new Intent(
			Audio119437_PlaylistManager.ACTION_LOAD,
			null,
			context, 
			Audio119437_PlaylistManager.class
		);
		intent.putExtra(Audio119437_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio119437_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
    
    /**
     * loads a playlist from the specified file
     * 
     * @param fileName file name in storage to load
     * @param maxAgePlaylistMilliseconds the max number of milliseconds difference
     * 		  between now and the file saved time for the file to be
     * 		  considered up-to-date. 
     * 		  NOTE: if zero or negative, the playlist will be loaded
     * 		  whatever the time difference
     * @return the playlist once loaded, or null if the playlist could not be
     * 		   loaded
     */
    private Playlist loadPlaylist(
    	String fileName, 
    	long maxAgePlaylistMilliseconds ) {
    	
    	Playlist result = null;
    	playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
	    	try {
	    		// The time is taken before opening, so time spent in open does not add to the
	    		// playlist's age.
	    		final long now = System.currentTimeMillis();
	    		playlistLoader.load(this, fileName);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    			// Example: saved 1000 ms ago with a max of 86400000 gives FRESH. A negative
	    			// age (saved time after now) is STALE unless the max is zero or negative.
	    			final long playlistAge = now - playlistLoader.timestamp;
		    		if (maxAgePlaylistMilliseconds <= 0 
		    		|| playlistAge >=0 
		    		&& playlistAge <= maxAgePlaylistMilliseconds) {
		    			// If read throws, status becomes ERROR_LOADING instead of FRESH.
		    			result = playlistLoader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(result);
		    		}
		    		else {
		    			// STALE returns null, and the caller broadcasts PLAYLIST_NOT_LOADED with
		    			// this status. If the loader was cancelled, status stays LOADING and null
		    			// is returned; if it failed without throwing, status is ERROR_LOADING.
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		} else if (playlistLoader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
    		}
    		catch (FileNotFoundException e) {
    			// FileNotFoundException must be caught before IOException because it is a
    			// subclass.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
    	return result;
    }
    
	
	/**
	 * reads the current status and return it
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.
		getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored string that is not an enum name makes valueOf
		// throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the prefix shared by the actions of this service
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist nonExpandedPlaylist) {
    	Audio119437_PlaylistManager.currentPlaylist = nonExpandedPlaylist;
	}
	
	/**
	 * checks whether the intent service is busy expanding
	 * 
	 * @param contextWrapper context to read the status with
	 * @return true if playlist expansion in progress
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * checks whether the intent service is loading or expanding
	 * 
	 * @param contextWrapper context to read the status with
	 * @return true if playlist loading or expansion in progress
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and as saving in isSaving.
		PlaylistStatus status = readStatus(contextWrapper);
		return 
			status == PlaylistStatus.LOADING
			||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * checks whether the intent service is saving
	 * 
	 * @param contextWrapper context to read the status with
	 * @return true if playlist saving or expansion in progress
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return 
			status == PlaylistStatus.SAVING
			||
			status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * creates the intent service
	 */
    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager
    	.getInstance(this);
    }

    /**
     * destroys the intent service
     */
    @Override
    public void onDestroy() {
    	// A write under SAVING status is left to finish. Any other read or write is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING
    	&&  playlistLoader != null 
    	&&  (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (playlistExpander != null 
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
    	super.onDestroy();
    }
    
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * 
     * @param intent The value passed to {@link Context#startService(Intent)}
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
    	// A null intent does nothing.
    	if ( intent != null )
    	{
    		final String action = intent.getAction();
    		
    		/**
    		 * process loading actions
    		 */
    		if ( ACTION_LOAD.equals( action ) )
    		{
    			// LOADING is stored before the extras are read, so isLoading is true for the whole
    			// job.
    			setStatus(PlaylistStatus.LOADING);
    			
    			/**
    			 * get the extras
    			 */
    			final String fileName = intent.getStringExtra(
    			EXTRA_FILENAME );
    			
    			// max age of the saved playlist for loading (default: one day)
    			final long maxAgePlaylistMilliseconds = intent
    			.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    			86400000L);
    			
    			/**
    			 * load the playlist
    			 */
    			if (fileName != null
    			&& !"".equals(fileName) ) {
    				// A null or empty file name skips loading and ends as ERROR_LOADING.
    				Playlist loadedPlaylist = loadPlaylist(
    				fileName, 
    				maxAgePlaylistMilliseconds);
	    			// Cancellation is checked first, so a cancelled job broadcasts ERROR with
	    			// CANCELLED_LOADING even if a playlist was read. An expander left from an
	    			// earlier EXPAND in this instance also counts.
	    			if ( cancelled || 
	    				 (playlistLoader != null 
	    				 && playlistLoader.isCancelled() ) || 
	    			 (playlistExpander != null && playlistExpander
	    			 .isCancelled() ))
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileName, null);
	    			}
	    			else		
	    			if (loadedPlaylist != null)
	    			{
				        // send an intent to the local broadcast receiver
		            	// with the new playlist
		    			if (loadedPlaylist != null) {
		    				final Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Set before the broadcast so receivers calling getCurrentPlaylist see
		    				// the loaded playlist.
		    				Audio119437_PlaylistManager.currentPlaylist =
		    				loadedPlaylist;
		    				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
		    				loadedPlaylist.id);
		    				localBroadcastManager.sendBroadcast(broadcastIntent);
		    			}
	    			}
	    			else {
	    				// EXTRA_STATUS holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// add the status
	    				broadcastIntent.putExtra(EXTRA_STATUS, 
	    				status.name());
	    				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    				localBroadcastManager.sendBroadcast(broadcastIntent);
	    			}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
    		}
    		/**
    		 * process expanding actions
    		 */
    		else if ( ACTION_EXPAND.equals( action ) )
    		{
    			// Expands whatever playlist the last LOAD or EXPAND left in currentPlaylist.
    			setStatus(PlaylistStatus.EXPANDING);
    			
	            final Playlist inputPlaylist = 
	            Audio119437_PlaylistManager.
	            getCurrentPlaylist();
	            
    			if (inputPlaylist != null) {
    				final String inputPlaylistId = inputPlaylist.id;
	           	
					/**
		             * get the extras
		             */
					// the IDs of the resources holding the expanded
					// file names, titles, descriptions and track types
		            final int filesResId = intent.getIntExtra( 
		            EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra( 
		            EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra( 
		            EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra( 
		                    EXTRA_TRACK_TYPES_RES_ID, 0);
		            
		            final String outputFileName = 
		            intent.getStringExtra(
		            EXTRA_FILENAME);
		            
		            // A null file name passes this check. savePlaylist then rejects it with
		            // ERROR_SAVING.
		            final boolean saveAfterExpanding =
		            "".equals(outputFileName )
		            == false && intent.getBooleanExtra(
		            EXTRA_SAVE_AFTER_EXPANDING, 
		            false);
		            
		            /**
		             * expand using the loaded resource files
		             */
		            Playlist expandedPlaylist = null;
		            // When already cancelled, no expander is built and the resources are not read.
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, 
						inputPlaylist.id);
		            	return;
		            }
		            else
		            if (inputPlaylist != null) {
		            	final Resources resources = getResources();	            	
			            if (resources != null) {
			            	// instantiate a new playlist
					        playlistExpander = new PlaylistExpander(
					        inputPlaylist.id,
					        inputPlaylist.title
					        );
					        if (playlistExpander != null) {
					        	// A missing resource extra gives ID 0, for which getStringArray
					        	// throws Resources.NotFoundException. That exception is not caught
					        	// in this method.
					        	String[] filesArray = resources
					        	.getStringArray(
					        	filesResId);
	
					        	String[] titlesArray = 
					        	resources.getStringArray(
					        	titlesResId);
					        	
					            String[] descriptionsArray = 
					            resources.getStringArray(
					            descriptionsResId);
	
					            String[] trackTypesArray = 
					            resources.getStringArray(
					            trackTypesResId);
	
					            // The expanded playlist keeps the input's title, description, language and author.
					            playlistExpander.
					            title =
					            inputPlaylist.title;
					            playlistExpander.
					            description =
					            inputPlaylist.description;
					            playlistExpander.
					            language =
					            inputPlaylist.language;
					            playlistExpander.
					            author =
					            inputPlaylist.author;
					            
					            expandedPlaylist = playlistExpander
					            .expand(filesArray, 
					            		titlesArray,
					            		descriptionsArray,
					            		trackTypesArray)
					            .build();
					        } else {
					        	expandedPlaylist = null;
					        }
				        } else {
				        	expandedPlaylist = null;
				        }
		            } else {
			        	expandedPlaylist = null;
			        }
		            
		            // Expander cancellation wins over a built playlist, so a result finished after
		            // CANCEL is dropped.
		            if (playlistExpander != null	
		            && playlistExpander.isCancelled()) {
		            	setStatus(
		            	PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
		            } else		
		            if (expandedPlaylist != null) {
				        // send an intent to the local broadcast receiver
		            	// with the new playlist
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService receives the input playlist, not the expanded one.
		            	AudioService.onPlaylistExpanded(inputPlaylist);
		            	final Playlist newPlaylist =
		            	expandedPlaylist;
		    			if (newPlaylist != null) {
		    				final Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replaced before the broadcast, so a later SAVE writes the expanded
		    				// playlist.
		    				Audio119437_PlaylistManager.currentPlaylist =
		    				newPlaylist;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
		    				newPlaylist.id);
		    				localBroadcastManager.sendBroadcast(broadcastIntent);
		    			}
		            	// if requested, save the expanded playlist
		            	if (saveAfterExpanding) {
		            		// Runs after the EXPANDED broadcast. Status then moves to SAVING and
		            		// ends as SAVED or ERROR_SAVING.
		            		savePlaylist(
		            		expandedPlaylist, 
		            		outputFileName);
		            	}
			        } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
		        	}
    			} else {
    				// No playlist was loaded, so the error carries neither file name nor ID.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		
    		/**
    		 * process saving actions
    		 */
    		else if ( ACTION_SAVE.equals( action ) )
    		{
    			// A null current playlist or a null or empty name ends as ERROR_SAVING with an
    			// ERROR broadcast.
    			setStatus(PlaylistStatus.SAVING);
        		savePlaylist(
        			Audio119437_PlaylistManager
        			.getCurrentPlaylist(), 
        			intent.getStringExtra(
        				EXTRA_FILENAME));
    		}
    		
    		/**
    		 * a cancellation request is handled in onStartCommand
    		 */
    		else if ( ACTION_CANCEL.equals( action ) )
    		{
    		}
    	}
    }

    /**
     * saves a playlist to storage
     * 
     * @param outputPlaylist the playlist to save
     * @param fileName the file name to save with
     */
    private void savePlaylist(
    	Playlist outputPlaylist,
    	String fileName) {
    	// On success, status becomes SAVED and PLAYLIST_SAVED carries the file name. A write
    	// IOException gives ERROR_SAVING instead.
    	try {
			if (outputPlaylist != null
			&&  fileName != null	
			&& !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
    			/**
    			 * save the new playlist
    			 */
	    		playlistLoader = new PlaylistLoader(outputPlaylist);
				if (playlistLoader != null) {
					playlistLoader.save(this, fileName);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(fileName);
				}
	        }
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(fileName, null);
			}
	    } catch (IOException e) {
	    	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
	    } 
    }

    /**
     * save the status in shared preferences and member variable
     * @param status the status to save
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is set first because broadcastError reads it. The "STATUS" key must match the
    	// one readStatus reads.
    	this.status = status;
    	putStatus("STATUS",
    	status);
    }

	/**
     * broadcasts a playlist saved event
     * @param outputFileName name the playlist was saved as
     */
    private void broadcastPlaylistSaved(
    	String outputFileName) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, 
        outputFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * stores a status in shared prefs
	 * 
	 * @param mapKey the key to store the status under
	 * @param value the status to store
	 */
	private void putStatus(String mapKey, 
		PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(mapKey, value.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String outputFileName, String playlistId) {
		// send an error message through an intent to the local broadcast receiver
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the broadcast carries the reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (outputFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, outputFileName);
        }        
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
        	playlistId
        	);
        }
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
    /**
     * Intent service start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
{
    	if ( intent != null )
    	{
    		final String action = intent.getAction();
    		
    		/**
    		 * cancel an intent
    		 */
    		if ( ACTION_CANCEL.equals( action ) )
    		{
    			// Runs on the main thread before the intent is queued, so a job busy on the worker
    			// thread sees the flag. The queued CANCEL intent itself does nothing in
    			// onHandleIntent.
    			cancelled = true;
    			if (playlistLoader != null)
    			{
    				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
	    			playlistExpander.cancel();
    			}
        		stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
