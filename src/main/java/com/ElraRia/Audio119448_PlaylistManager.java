package com.ElraRia;

import android.app.AlarmManager;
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
 * Jobs run one at a time on the IntentService worker thread. CANCEL is handled in onStartCommand
 * on the main thread, so it can reach a job that is already running. Status is copied into shared
 * preferences so readStatus can read it without a service instance.
 */
public class Audio119448_PlaylistManager extends IntentService {

//-------------------------------------------
// Properties
//-------------------------------------------
// Instance Vars /////
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, never cleared, so once a CANCEL arrives every later job in this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
// Class Vars ////////
	private static Playlist currentPlaylist;											//stores the current Playlist in memory for the app to access at will


//-------------------------------------------
// Constructors
//-------------------------------------------
	public Audio119448_PlaylistManager() {
		// The name labels the worker thread.
		super("Audio119448_PlaylistManager");
	}											//Audio119448_PlaylistManager()


//-------------------------------------------
// Factories
//-------------------------------------------
	//make an intent that loads the given playlist file
	static Intent createLoadIntent(Context context, String filename) {
		//create intent to start playlist load
		Intent intent = new Intent("com.ElraRia.Audio119448.PlaylistManager.action.LOAD",
															 null,		//Uri
															 context,
															 Audio119448_PlaylistManager.class);		//IntentService class that the intent is directed to

		//put extra data in the bundle
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);			//playlist file to load
		// Because 0 is always sent, the LOAD handler's one-day default never applies to intents
		// built here.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	//0 disables the age check

		return intent;
	}											//createLoadIntent()


//-------------------------------------------
// Methods
//-------------------------------------------
	//WRITE
	//save the given Playlist to the given file and broadcast the result
	private void savePlaylist(Playlist playlist, String filename)
	{
		//make sure args are valid
		if (playlist == null || filename == null || "".equals(filename))
		{
			// A bad argument reports ERROR_SAVING without entering SAVING. With a null filename
			// the FILENAME extra is left out of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		//update state
		setStatus(PlaylistStatus.SAVING);

		//put the Playlist object into the loadable wrapper
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)	return;

		try
		{
			// Any IOException leaves status at ERROR_SAVING and sends ERROR instead of
			// PLAYLIST_SAVED.
			playlistFile.save(this, filename);					//source data already in playlistFile

			//update state
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);										//broadcast that the file was saved
		}
		//general IO exception
		catch (IOException ex)
		{
			ex.printStackTrace();

			//update UI
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}											//savePlaylist()


	//LOAD
	//load a playlist from the given file
	//return the loaded Playlist if successful
	//return null if the status is not FRESH or if non-recoverable errors occurred (see status)
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlistToReturn = null;

		//try to create a PlaylistLoader object
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile == null)	return playlistToReturn;

		try
		{
			//check if this is the freshest playlist
			long currentTimeMillis = System.currentTimeMillis();

			// The loader is stored in the field before this blocking call so a CANCEL can set its
			// state while it runs. Age is measured from the time taken just before the load, so a
			// slow read does not add to it.
			this.playlistFile.load(this, filename);

			//leave this method immediately if the loader was cancelled or aborted
			if (this.playlistFile.hasFailed())	setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())	return playlistToReturn;

			//check if the Playlist on disk is fresh enough to use
			long ageMillis = currentTimeMillis - this.playlistFile.timestamp;
			// A maxAgeMillis of 0 or less skips the check. A negative age (saved time in the
			// future) is also stale. Example: max 86,400,000 ms (one day), file saved 25 hours
			// ago, age 90,000,000 ms, so STALE.
			if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis))
			{
				//update UI
				setStatus(PlaylistStatus.STALE);								//set PlaylistManager status

				//leave this method immediately
				return playlistToReturn;
			}


			//if made it to here, the file was loaded successfully
			playlistToReturn = this.playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);								//set PlaylistManager status

			//hand the loaded playlist to AudioService
			AudioService.onPlaylistLoaded(playlistToReturn);
		}
		//file is missing
		catch (FileNotFoundException fnfe)
		{
			//update UI
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		//general IO exception
		catch (IOException ex)
		{
			ex.printStackTrace();

			//update UI
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlistToReturn;
	}											//loadPlaylist()


//-------------------------------------------
// Accessors
//-------------------------------------------
	//READ
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException if
		// the stored text names no constant.
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ElraRia.Audio119448.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			statusToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusToReturn;
	}											//readStatus()

	/**
	 * Action and broadcast names here are this prefix plus "action.X" or "broadcast.X", e.g.
	 * prefix + "action.LOAD". Extra keys do not use it.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119448.PlaylistManager.";
	}											//getActionPrefix()


	//WRITE
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any one service instance. It is written on the worker
		// thread with no locking.
		currentPlaylist = playlist;
	}											//setCurrentPlaylist()


	//READ
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}											//getCurrentPlaylist()


	//READ
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}											//isExpanding()


	//READ
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}											//isLoadingOrExpanding()


	//READ
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}											//isSavingOrExpanding()


//-------------------------------------------
// Helpers
//-------------------------------------------
	//--change status of PlaylistManager in preferences
	private void setStatus(PlaylistStatus status) {
		// The field feeds onDestroy and the STATUS extra of broadcasts. The stored copy feeds
		// readStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}																//setStatus()


	//--fire an intent to the activity running in the vm that the file was successfully saved
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}																//broadcastSaved()


	//--helper function to immediately commit the passed in status to the prefs
	private void saveStatus(String prefName, PlaylistStatus status) {
		//retrieve a Preferences object
		SharedPreferences prefs = getSharedPreferences("com.ElraRia.Audio119448.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		//commit the specified pref value now
		editor.putString(prefName, status.name());
		// commit writes synchronously, so the new status is stored before the broadcast that
		// follows and receivers calling readStatus see it.
		editor.commit();
	}															//saveStatus()


	//--fire an intent to the activity running in the vm that an error happened
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus last set, so callers must set status before broadcasting.
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());			//put last-known status in intent extra
		if (filename != null)	broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)	broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}																//broadcastError()


//-------------------------------------------
// System Hooks
//-------------------------------------------
	@Override
	public void onCreate() {
		//init Service settings and internal instance vars
		super.onCreate();

		//init instance vars
		this.broadcastManager = LocalBroadcastManager.getInstance(this);				//used to send local broadcasts within this app
  }																	//onCreate()



  @Override
  public void onDestroy() {
		//stop loader / downloader if it is currently running
  	if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
				(this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			// Skipped while SAVING so a write in progress is not marked cancelled. Only a loader
			// still loading or downloading is flagged.
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//same for Playlist expander
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();

		super.onDestroy();
	}																	//onDestroy()


	//handle LOAD, EXPAND and SAVE requests
	@Override
	protected void onHandleIntent(Intent operation)
	{
		//make sure the passed in operation is usable
		if (operation == null)	return;
		String action = operation.getAction();


//----------------------------------------
// LOAD the playlist from a saved file
//----------------------------------------
  	if ("com.ElraRia.Audio119448.PlaylistManager.action.LOAD".equals(action))
  	{
			//update state
			setStatus(PlaylistStatus.LOADING);

			//get the filename out of the operation (or send in null)
			String filename = operation.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent.
			long maxAgeMillis = operation.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename))
			{
				//set status
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			//load the playlist from the file
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load because a CANCEL can arrive during it. Any cancel source
			// reports CANCELLED_LOADING, even when a playlist was loaded and already handed to
			// AudioService.
			if (this.cancelled ||
					(this.playlistFile != null && this.playlistFile.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
			{
				//update status
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null)
			{
				//fire an intent to the activity running in this VM that the file was not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());			//put last-known status in intent extra (status is updated in loadPlaylist())
				broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			//store the Playlist and broadcast that it is loaded
			if (playlist != null) {
				//fire an intent to the activity running in this VM that the file was successfully loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so PLAYLIST_LOADED receivers can read it through
				// getCurrentPlaylist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
  	}													//LOAD


//----------------------------------------
//EXPAND the current playlist from the string-array resources named in the intent
//----------------------------------------
  	if ("com.ElraRia.Audio119448.PlaylistManager.action.EXPAND".equals(action))
  	{
			//update state
  		setStatus(PlaylistStatus.EXPANDING);

			//extract stuff from bundle
			Playlist playlistToExpand = getCurrentPlaylist();
			// Needs a current playlist, normally set by an earlier LOAD. Without one it reports
			// ERROR_EXPANDING with no id.
			if (playlistToExpand != null) {
				String playlistId = playlistToExpand.id;
				// The ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four must be supplied.
				int filesResId = operation.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = operation.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = operation.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = operation.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = operation.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename passes this test. A save requested with it then ends in
				// ERROR_SAVING.
				if (!"".equals(filename))			//an empty filename never saves
					saveAfterExpanding = operation.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				//expand (or keep null if it was cancelled or had an error doing it)
				Playlist playlist = null;
				// Only checked once, before starting. A cancel during expansion is caught by
				// expander.isCancelled below.
				if (cancelled)		//check before doing actual expansion
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
							//get the resource string arrays
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							//read the expandable playlist settings into the expander
							expander.description = playlistToExpand.description;
							expander.language = playlistToExpand.language;
							expander.author = playlistToExpand.author;
							expander.copyright = playlistToExpand.copyright;

							//call the expander object to actually do the work
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					//update state
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);

					//fire an intent to the activity running in this VM that the file was successfully expanded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so PLAYLIST_EXPANDED receivers read the
						// expanded playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					//save the expanded playlist if requested
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast and moves status on to SAVED or
						// ERROR_SAVING, so EXPANDED is not the final stored status.
						savePlaylist(playlist, filename);
					}
				}
				else {
					//update state
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					//broadcast the failure as an intent to the application in this VM
					this.broadcastError(null, playlistId);
				}
			}

			else {
				//update state
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				//broadcast the failure as an intent to the application in this VM
				this.broadcastError(null, null);
			}

  	}													//EXPAND

  	if ("com.ElraRia.Audio119448.PlaylistManager.action.SAVE".equals(action))
  	{
  		// With no current playlist or filename, savePlaylist turns this into ERROR_SAVING.
  		setStatus(PlaylistStatus.SAVING);

			Playlist playlistToSave;

			//get the Playlist
			playlistToSave = getCurrentPlaylist();

			//get the filename out of the operation (or send in null)
			String filename =  operation.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");

			//tell the playlist object to serialize its data to the file
			savePlaylist(playlistToSave, filename);

		}													//SAVE


//----------------------------------------
//CANCEL the PlaylistManager:
//  -handled in onStartCommand(), which sets the cancelled flag and stops the loader and expander
//----------------------------------------
  	if ("com.ElraRia.Audio119448.PlaylistManager.action.CANCEL".equals(action)) {
  		//nothing to do here
  	}

  }													//onHandleIntent()



  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	if (intent != null) {
	    //check if it is a CANCEL
	    String action = intent.getAction();
	    if ("com.ElraRia.Audio119448.PlaylistManager.action.CANCEL".equals(action)) {
	      // A job may be running on the worker thread. This flag and the cancel calls below are
	      // how it learns to stop.
	      this.cancelled = true;

	      //call the underlying objects
	      if (this.playlistFile != null)
	        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      if (this.expander != null)
	        this.expander.cancel();

	      // Stops the service even with jobs still queued. The CANCEL intent is still passed to
	      // super below, and onHandleIntent ignores it.
	      this.stopSelf();
	      return super.onStartCommand(intent, flags, startId);
			}
		}

  	return super.onStartCommand(intent, flags, startId);
  }																//onStartCommand()

}																//Audio119448_PlaylistManager
