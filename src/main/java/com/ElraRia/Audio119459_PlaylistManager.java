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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread, while CANCEL
 * is acted on in onStartCommand so it can reach a job already running. Every status change is also
 * written to shared preferences so other components can read it through readStatus.
 */
public class Audio119459_PlaylistManager extends IntentService 
{

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	private static Playlist currentPlaylist;
	private static final String PREFERENCES = "com.ElraRia.Audio119459.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";		

	// Intent extra keys.
	private static final String FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; a value of 0 turns off the age check in loadPlaylist.
	 */
	private static final String MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
		
	public Audio119459_PlaylistManager() 
	{		
		super("Audio119459_PlaylistManager");
	} // constr() 

	// ==== static ====
	
	/**
	 * Get the status saved in the preferences. Returns UNKNOWN if no status has been saved.
	 * @return PlaylistManager.PlaylistStatus  
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
	    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	    
	    if (preferences != null && preferences.contains(KEY_STATUS)) 
	    {
	        String playlistStatusString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
	        // valueOf throws IllegalArgumentException if the stored string is not the name of a
	        // PlaylistStatus constant.
	        playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
	    } // if
	    
	    return playlistStatus;
	} // method

	/**
	 * True if status == EXPANDING, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	} // method

	/**
	 * True if status == LOADING or status == EXPANDING, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	} // method

	/**
	 * True if status == EXPANDING or status == SAVING
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// Unlike isLoading, this counts SAVING and leaves out LOADING, so a plain load is never
		// reported as busy.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} // method
	
	/**
	 * Get the common prefix for use with intent actions, broadcasts, etc. 
	 */
	public static String getPrefix()
	{
		return "com.ElraRia.Audio119459.PlaylistManager.";
	} // method

    // ==== package methods ====

	/**
	 * Returns an intent of action com.ElraRia.Audio119459.PlaylistManager.action.LOAD that can 
	 * be passed to this class.
	 * @param context
	 * @param fileName
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		String filepathExtraKey = FILENAME;
		String maxAgeMillisecsExtraKey = MAX_AGE_MILLISECS;

		// The explicit component routes the intent to this class, and onHandleIntent dispatches on
		// the action string.
		Intent loadIntent = new Intent(getPrefix() + "action.LOAD", null, context, Audio119459_PlaylistManager.class);
		loadIntent.putExtra(filepathExtraKey, fileName);

		// PlaylistManager will load the Playlist no matter how old it is.
		// Put in 0 here instead of DEFAULT_MAX_AGE_MILLISECS.
		loadIntent.putExtra(maxAgeMillisecsExtraKey, (long)0);
		
		return loadIntent;
	} // method

	/**
	 * Loads the playlist from the file.
	 * @param fileName
	 * @param maxAgeMillisecs - two sources of this value are DEFAULT_MAX_AGE_MILLISECS and 0 
	 * @return the loaded Playlist, or null if it is missing, stale or could not be read
	 */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	// Kept in a field so onStartCommand and onDestroy can mark the loader cancelled while it
    	// is open.
    	loader= new Playlist.PlaylistLoader();	
    	if (loader != null)
		{
	    	try
			{
	    		// 0 means PlaylistManager will load the file if it exists, regardless of age.
	    		long nowMillisecs = System.currentTimeMillis();
	    		loader.load(this, fileName);

	    		// If open was cancelled, no status is set here, null is returned and the status
	    		// stays LOADING. If it failed without an exception, the status is ERROR_LOADING.
	    		if (!loader.isCancelled() && !loader.hasFailed())
	    		{
	    			// For example, with maxAgeMillisecs 86400000 and a file written 25 hours ago,
	    			// the age is 90000000, which is over the limit, so the result is STALE. A
	    			// negative age, where the timestamp is after now, is also stale. With 0,
	    			// neither test applies.
	    			long fileAgeMillisecs = nowMillisecs - loader.timestamp;
	    			if (0 < maxAgeMillisecs && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			} // if
	    			else
	    			{
	    				playlist = loader.getPlaylist(this);
    	       			setStatus(PlaylistStatus.FRESH);
    	       			
    	       			// Set the playlist in the service.
    	    			AudioService.onPlaylistLoaded(playlist);
	    			} // else
	    		} // if
	    		else if (loader.hasFailed())
	    			setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
	    	catch (FileNotFoundException ex)
	    	{
		        // This must come before the IOException catch, since FileNotFoundException is a
		        // subclass of it.
		        setStatus(PlaylistStatus.NOT_FOUND);
	    	} // catch
			catch (IOException ex) 
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if
		
    	return playlist;
    } // method
	
	// ==== getters / setters ====
	
	/**
	 * 
	 * @return the current Playlist. Can return null 
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	} // method
	
	/**
	 * Sets the current Playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	} // method
	
	// Private methods
	
	/**
	 * Save updated playlist to storage. 
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name skips straight to the ERROR_SAVING
		// broadcast below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try 
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// Share the results.
					broadcastSaved(fileName);
					// Returning here skips the error path, so reaching the end of the method
					// always means the save failed.
					return;
				} // try
				catch (IOException ex) 
				{
					ex.printStackTrace();
				} // catch
			} // if
		} // if
	
		// If we made it this far then something went wrong.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// fileName may be null here, and broadcastError then leaves out the FILENAME extra.
		broadcastError(fileName, null);  // playlistId not available here.		
	} // method

    /**
     * Sets the status and saves it to the shared preferences.
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
    	// The field is set first because broadcastError and the NOT_LOADED broadcast read
    	// this.status.
    	this.status = status;
    	
    	saveStatus(KEY_STATUS, status);
    } // method
    
	/**
	 * Broadcasts that the playlist was saved to the given file.
	 * @param filename
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();

		String action = getPrefix() + "broadcast.PLAYLIST_SAVED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	} // broadcastSaved
	
	/**
	 * Saves status to shared preferences.
	 * @param key
	 * @param status
	 */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
	        	editor.putString(key, status.name());	
	        	// commit writes synchronously, so the status is stored before any broadcast that
	        	// follows it.
	        	editor.commit();
	        } // if
        } // if
    } // method	
    
	/**
	 * Broadcasts an error with the current status.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		String action = getPrefix() + "broadcast.ERROR";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Include the status, and the filename and playlist id when available.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
	
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastError
	
	// Overridden methods
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	} // method 
	
	@Override
	public void onDestroy() 
	{
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress
		// can finish.
		if (status != PlaylistStatus.SAVING)
		{
	    	if (loader != null && (loader.isPending() || loader.isRunning()))
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	} // if
		} // if
    	if (expander != null)
    	{
    		if (expander.isPending() || expander.isRunning())
    			expander.cancel();  // Stop expanding.
    	} // if
		
		super.onDestroy();
	} // method

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
		    String action = intent.getAction();
		    
		    // ---- LOAD action ----
	
		    if ((getPrefix() + "action.LOAD").equals(action)) 
		    {
		    	// LOADING is stored before the file name is checked, so readers see it even for
		    	// requests that fail at once.
		    	setStatus(PlaylistStatus.LOADING);
	
		    	String filename = intent.getStringExtra(FILENAME);
		        // A missing extra means one day; createLoadIntent always puts 0.
		        long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	
				if (filename == null || "".equals(filename))
				{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);  // playlistId not available here.
	        		return;
				} // if
	
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// cancelled is never cleared, and expander keeps whatever the last EXPAND left, so
				// either one makes every later load in this service instance end as
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);  // playlistId not available here.
				} // if
		    	else if (playlist != null)
				{
		    		// Share the results.
		    		if (playlist != null)
		    		{
						Intent broadcastIntent = new Intent();

						String broadcastAction = getPrefix() + "broadcast.PLAYLIST_LOADED";
						broadcastIntent.setAction(broadcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);		    			
		    		} // if
				} // else if
		    	else
		    	{
		    		// Playlist was null.
					Intent broadcastIntent = new Intent();

					String broadcastAction = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
					broadcastIntent.setAction(broadcastAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					
					localBroadcastManager.sendBroadcast(broadcastIntent);		    			
		    	} // else
		    } // if
		    
		    // ---- EXPAND action ----

		    else if ((getPrefix() + "action.EXPAND").equals(action))
		    {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
		    	// without one it ends as ERROR_EXPANDING with a null id.
		    	Playlist seedPlaylist = getCurrentPlaylist();
		    	Playlist playlist = null;
		    	String playlistId = null;
		    	
		    	if (seedPlaylist != null)
		    	{
		    		playlistId = seedPlaylist.id;
		    		
		    		// Missing ids default to 0, and getStringArray throws
		    		// Resources.NotFoundException for 0, which is not caught here.
		    		int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

		    		String filename = intent.getStringExtra(FILENAME);
		    		// A null file name passes this test, and savePlaylist then reports
		    		// ERROR_SAVING.
		    		boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		    		
		    		if (cancelled)
		    		{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, seedPlaylist.id);
		        		return;
		    		} // if
		    		else if (seedPlaylist != null)
		    		{
			    		// Expand the playlist.
		    			Resources resources = getResources();
		    			if (resources != null) 
		    			{
		    				expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
		    				if (expander != null)
			    			{		
			    				String[] fileNames = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				
			    				// Copy the seed's properties.
			    				expander.description = seedPlaylist.description;
			    				expander.language = seedPlaylist.language;
			    				expander.author = seedPlaylist.author;
			    				expander.copyright = seedPlaylist.copyright;
			    				
			    				playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
			    			} // if
		    			} // if
		    		} // else if
		    		
		    		if (expander != null && expander.isCancelled())
		    		{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, seedPlaylist.id);
		    		} // else if
		    		else if (playlist != null)
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			
						// Notify the service.
		    			AudioService.onPlaylistExpanded(seedPlaylist);
		    			
		    			if (playlist != null)
		    			{
		    				// Share the results.
		    				Intent broadcastIntent = new Intent();

		    				String broadcastAction = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
		    				broadcastIntent.setAction(broadcastAction);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist replaces the seed as current, so a later SAVE
		    				// writes the expanded one.
		    				setCurrentPlaylist(playlist);
		    				broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		    				localBroadcastManager.sendBroadcast(broadcastIntent);
		    			} // if
		    			
		    			// The status then moves from EXPANDED to SAVING, and then to SAVED or
		    			// ERROR_SAVING.
		    			if (saveAfterExpanding)
		    				savePlaylist(playlist, filename);  // Will broadcast status.
		    		} // else if
		    		else
		    		{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, seedPlaylist.id);
		    		} // else
		    	} // outermost if
		    	else
		    	{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		    	} // else
		    } // if
		    
		    // ---- SAVE action ----

		    else if ((getPrefix() + "action.SAVE").equals(action)) 
		    {
		    	// savePlaylist sets SAVING again; a missing current playlist or file name ends as
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	Playlist playlist = getCurrentPlaylist();
		    	String filename = intent.getStringExtra(FILENAME);
		    	savePlaylist(playlist, filename);  // Will broadcast status.
		    } // if

		    // ---- CANCEL action ----

		    else if ((getPrefix() + "action.CANCEL").equals(action)) 
		    {
		    	// Handled in onStartCommand().
		    } // if
		} // if
	} // method
	
    /**
     * This runs on the main thread before the intent is queued, which is why CANCEL can take
     * effect during a job already in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    { 
        if (intent != null) 
        { 
            final String action = intent.getAction(); 
            if ((getPrefix() + "action.CANCEL").equals(action)) 
            { 
            	cancelled = true;
            	if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	// The job in progress sees the flags set above, and queued intents are not
            	// handled.
            	stopSelf();
            } // if
        } // if ( intent != null) 

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId); 
    } // method	
    
} // class
