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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Results go out as local broadcasts. Each status change is also persisted to shared preferences,
 * so readStatus works even when no instance is running. The playlist itself passes between steps
 * through the static sharedPlaylist, never through extras.
 */
public class Audio119303_PlaylistManager extends IntentService {
	
	// identifiers, actions and extras
	private static final String IDENTIFIER =
		"com.ElraRia.Audio119303.PlaylistManager";
	private static final String ACTION_PREFIX =
		"com.ElraRia.Audio119303.PlaylistManager.";
	private static final String ACTION_LOAD =
		"com.ElraRia.Audio119303.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.ElraRia.Audio119303.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.ElraRia.Audio119303.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.ElraRia.Audio119303.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
		"com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
		"com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
		"com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
		"com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION =
		"com.ElraRia.Audio119303.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_FIELD = "STATUS";
	private static final String EMPTY_STRING = "";
	/**
	 * 86,400,000 ms = 24 hours. This applies only when a load intent carries no max-age extra;
	 * createLoadIntent always sends 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so it outlives the service instance. Expand and save read their input here, and
	 * successful load and expand broadcasts replace it.
	 */
	private static Playlist sharedPlaylist = null;
	
	// local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// status fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// loader fields
	private volatile boolean cancelRequested;
	/**
	 * These fields are volatile because onStartCommand and onDestroy set them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	
	// expander fields
	private volatile PlaylistExpander expander;
	
	
	// constructor
	
	public Audio119303_PlaylistManager() {
		// Names the worker thread.
		super("Audio119303_PlaylistManager");	
	}
	
	
	// helper methods
	
	// creates an intent to make this service load a playlist
	static Intent createLoadIntent(final Context context, final String filename) {
		
		// create the load intent
		Intent loadIntent = new Intent(Audio119303_PlaylistManager.ACTION_LOAD,
									   null, context, Audio119303_PlaylistManager.class);
		
		// attach relevant extras
		loadIntent.putExtra(Audio119303_PlaylistManager.EXTRA_FILENAME, filename);
		
		// a max age of 0 always loads the playlist, however old it is
		loadIntent.putExtra(Audio119303_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
							(long) 0);
		
		// return the load intent
		return loadIntent;
	}
	
	// loads a playlist from the specified file, if it is fresh enough
	private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
		
		// set loader to a new playlist loader
		loader = new PlaylistLoader();
		
		// declare returnValue
		Playlist returnValue = null;
		
		// load the playlist
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started. Example: a file last modified 90,000,000 ms earlier is STALE under the
				// default limit of 86,400,000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load changes no status here and returns null, so the status stays
				// LOADING. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// A max age of 0 or less accepts any age. Otherwise a negative age, from a
					// modification time in the future, counts as stale.
					if ( (maxAgeMillis <= 0) ||
						 ( (age >= 0) && (age <= maxAgeMillis) ) ) {
	
						returnValue = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears only of fresh loads, not stale or failed ones.
                        AudioService.onPlaylistLoaded(returnValue);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass.
				// Reordering would report a missing file as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// return value returnValue
		return returnValue;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * constant name. An absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			context.getSharedPreferences(
				Audio119303_PlaylistManager.IDENTIFIER,
				Context.MODE_PRIVATE
			);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(
					Audio119303_PlaylistManager.STATUS_FIELD)
			) {
				currentStatus =
					PlaylistStatus.valueOf(
						sharedPreferences.getString(
							Audio119303_PlaylistManager.STATUS_FIELD,
							PlaylistStatus.UNKNOWN.name()
						)
					);
			}
		}
		
		return currentStatus;
	}
	
	public static String getActionPrefix() {
		return Audio119303_PlaylistManager.ACTION_PREFIX;
	}
	
	// set the shared memory playlist
	static void setSharedPlaylist(final Playlist playlist) {
		// This is a plain static write with no locking; the worker thread reads the same field.
		Audio119303_PlaylistManager.sharedPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) ==
				PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ( (currentStatus == PlaylistStatus.LOADING) ||
				 (currentStatus == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ( (currentStatus == PlaylistStatus.SAVING) ||
				 (currentStatus == PlaylistStatus.EXPANDING) );
	}
	
	// override
	@Override
	public void onCreate() {
		
		// call the parent version of this method
		super.onCreate();
		
		// get the local broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// override
	@Override
	public void onDestroy() {
		// cancel a busy loader, unless a save is in progress
		if (	(this.status != PlaylistStatus.SAVING) && 
				(this.loader != null) &&
				(this.loader.isPending() || this.loader.isRunning()) ) {
			
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( (this.expander != null) &&
			 (this.expander.isPending() || this.expander.isRunning()) ) {

			// A pending or running expander is cancelled. An expand still in progress then reports
			// CANCELLED_EXPANDING.
			this.expander.cancel();
		}
		
		// call the parent version of this method
		super.onDestroy();
	}
	
	// override
	@Override
	protected void onHandleIntent(final Intent payload) {
		if (payload != null) {
			final String action = payload.getAction();
			
			// LOADING is set before the filename is checked, so even a bad request passes through
			// LOADING before ending in ERROR_LOADING.
			if (Audio119303_PlaylistManager.ACTION_LOAD.equals(action)) {
				// update status to loading
				updateStatus(PlaylistStatus.LOADING);
				
				// the filename of a playlist file
				final String filename =
					payload.getStringExtra(
						Audio119303_PlaylistManager.EXTRA_FILENAME
					);
				
				// the maximum age of a playlist that is worth loading, in milliseconds
				final long maxAgeMillis =
					payload.getLongExtra(
						Audio119303_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio119303_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
					);
				
				// Null and "" are both rejected.
				if ( (filename != null) && !Audio119303_PlaylistManager.EMPTY_STRING.equals(filename) ) {
					// try to load the existing playlist
					final Playlist loaded =
						loadPlaylist(filename,
									 maxAgeMillis);
					
					// Cancellation from any of the three sources overrides the result, so an
					// already loaded playlist is dropped and an error is broadcast. An expander
					// kept from an earlier EXPAND in the same instance also counts.
					if ( (!this.cancelRequested) &&
						 ( (this.loader == null) ||
						   (!this.loader.isCancelled()) ) &&
						 ( (this.expander == null) ||
						   (!this.expander.isCancelled()) ) ) {	
						
						// A null result covers stale, missing and unreadable files. loadPlaylist
						// has already set the status, and the broadcast carries it.
						if (loaded != null) {
							// notify broadcast receiver of playlist loaded
							broadcastPlaylistLoaded(loaded, filename);
						}
						else {
							// notify broadcast receiver of playlist not loaded
							broadcastNotLoaded(filename);
						}
					}
					else {						
						// update status to cancelled loading
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// notify broadcast receiver of error
						broadcastError(filename, null);
					}
				}
				else {
					// update status to error loading
					updateStatus(PlaylistStatus.ERROR_LOADING);
					
					// notify broadcast receiver of error
					broadcastError(filename, null);
				}
			}
			else if (Audio119303_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// update status
				updateStatus(PlaylistStatus.EXPANDING);
				
				// maintain a reference to the input playlist
				final Playlist inputPlaylist = sharedPlaylist;
				
				// With no shared playlist there is nothing to expand. The error broadcast then has
				// no id.
				if (inputPlaylist != null) {
					// default values for fields retrieved from extra parameters
					String playlistId = (inputPlaylist != null ?
										 inputPlaylist.id :
										 null);
					// Callers must supply all four resource ids. A missing extra leaves 0, which
					// names no string array.
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int tracktypesResId = 0;
					String saveFilename = null;
					boolean saveFlag = false;
					
					// sine qua non
					Resources resources = null;
					
					// declare an output playlist to return
					Playlist outputPlaylist = null;
					
					// get field values from extra parameters
					filesResId =
						payload
						.getIntExtra(
							Audio119303_PlaylistManager.EXTRA_FILES_RES_ID,
							0
						);
					titlesResId =
						payload
						.getIntExtra(
							Audio119303_PlaylistManager.EXTRA_TITLES_RES_ID,
							0
						);				
					descriptionsResId =
						payload
						.getIntExtra(
							Audio119303_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0
						);				
					tracktypesResId =
						payload
						.getIntExtra(
							Audio119303_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0
						);
					// The filename extra doubles as the save target.
					saveFilename =
						payload
						.getStringExtra(
							Audio119303_PlaylistManager.EXTRA_FILENAME
						);
					
					// check save flag
					saveFlag =
						(
							(!Audio119303_PlaylistManager.EMPTY_STRING.equals(saveFilename)) &&
							(
								payload
								.getBooleanExtra(
									Audio119303_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false
								)
							)
						);
					
					// check controllers and requirements (not cancelled)
					if (!this.cancelRequested) {
						// check sine qua non
						if (inputPlaylist != null) {
							resources = getResources();						
							if (resources != null) {
								// setup expander
								this.expander =
									new PlaylistExpander(
										inputPlaylist.id,
										inputPlaylist.title
									);	
								if (this.expander != null) {
									// get arrays from resources
									String[] files =
										resources.getStringArray(filesResId);
									String[] titles =
										resources.getStringArray(titlesResId);	
									String[] descriptions =
										resources.getStringArray(descriptionsResId);
									String[] tracktypes = 
										resources.getStringArray(tracktypesResId);

									// and prepare to expand, copying the state of the input playlist
									expander.description = inputPlaylist.description;
									// Copying the indices and position keeps playback where it was
									// across the expansion.
									expander.language = inputPlaylist.language;	
									expander.author = inputPlaylist.author;
									expander.copyright = inputPlaylist.copyright;									
										
									outputPlaylist =
										expander
										.expand(files,
										   titles,
										   descriptions,
										   tracktypes)
										.build();	
								}
							}
						}
					}
					else { // cancel requested
						// update status
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// notify broadcast receiver of error
						broadcastError(null, inputPlaylist.id);
						return;
					}
					
					// A cancel that arrives while tracks are being added wins over a playlist that
					// was built anyway.
					if ( (this.expander != null) && this.expander.isCancelled() ) {					
						// update status to cancelled expanding
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// notify broadcast receiver of error
						broadcastError(null, playlistId);
					}
					else if (outputPlaylist != null) {
						// update status
						updateStatus(PlaylistStatus.EXPANDED);
						
						// let the AudioService know of the new playlist
						AudioService.onPlaylistExpanded(inputPlaylist);
						
						// notify broadcast receiver of playlist expanded
						broadcastPlaylistExpanded(outputPlaylist);
						
						// SHORT CIRCUIT
						if (saveFlag) {
							// broadcastPlaylistExpanded has already stored the output in
							// sharedPlaylist. Saving here, within the same intent, lets no other
							// intent replace it first. Status then goes EXPANDED, SAVING, then
							// SAVED or ERROR_SAVING.
							savePlaylist(outputPlaylist, saveFilename);
							return;
						}
					}
					else { // outputPlaylist == null
						// update status
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// notify broadcast receiver of error
						broadcastError(null, playlistId);
					}
				}
				else { // no playlist to expand
					// update status
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// notify broadcast receiver of error
					broadcastError(null, null);
				}
			}
			else if (Audio119303_PlaylistManager.ACTION_SAVE.equals(action)) {
				// update status
				updateStatus(PlaylistStatus.SAVING);
				
				// maintain a reference to the output playlist
				final Playlist outputPlaylist = sharedPlaylist;
				
				// default values for fields retrieved from extra parameters
				String filename = null;
				
				// This saves whatever sharedPlaylist holds when the intent is handled. A null
				// playlist or a null filename ends in ERROR_SAVING.
				filename =
					payload
					.getStringExtra(
						Audio119303_PlaylistManager.EXTRA_FILENAME
					);
				savePlaylist(outputPlaylist, filename);
			}
			else if (Audio119303_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// no operation, cancelling is handled in onStartCommand
			}
		}
	}
	
	// override
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach work already in progress. cancelRequested is never cleared, so it holds for
			// the rest of this instance.
			if (Audio119303_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop this service
				stopSelf();
			}
		}
		
		// call the parent version of this method
		return super.onStartCommand(intent, flags, startId);
	}
	
	// helper methods
	
	private void broadcastNotLoaded(final String filename) {
		// notify broadcast receiver of playlist not loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			Audio119303_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION
		);
		// Receivers' intent filters must include CATEGORY_DEFAULT, or the category match fails.
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		// Receivers tell the cause from the status name, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		broadcastIntent.putExtra(
			Audio119303_PlaylistManager.EXTRA_STATUS,
			this.status.name()
		);
		broadcastIntent.putExtra(
			Audio119303_PlaylistManager.EXTRA_FILENAME,
			filename
		);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist outputPlaylist) {
		// notify broadcast receiver of playlist expanded
		if (outputPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				Audio119303_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED_ACTION
			);
			broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT
			);
            // The playlist is stored before sending because only its id travels in the intent.
            // Receivers fetch the playlist through getSharedPlaylist.
            sharedPlaylist = outputPlaylist;
			broadcastIntent.putExtra(
				Audio119303_PlaylistManager.EXTRA_PLAYLIST_ID,
				outputPlaylist.id
			);
			this.broadcastManager.sendBroadcast(broadcastIntent);			
		}
	}
	
	private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String filename) {
		// notify broadcast receiver of playlist loaded
		if (loadedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				Audio119303_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION
			);
			broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT
			);
            // The playlist is stored before sending for the same reason: receivers need it in
            // place when the broadcast arrives.
            sharedPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(
				Audio119303_PlaylistManager.EXTRA_FILENAME,
				filename
			);
			broadcastIntent.putExtra(
				Audio119303_PlaylistManager.EXTRA_PLAYLIST_ID,
				loadedPlaylist.id
			);
			this.broadcastManager.sendBroadcast(broadcastIntent);			
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		// notify broadcast receiver of playlist saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			Audio119303_PlaylistManager.BROADCAST_PLAYLIST_SAVED_ACTION
		);
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		broadcastIntent.putExtra(
			Audio119303_PlaylistManager.EXTRA_FILENAME,
			filename
		);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		// notify broadcast receiver of error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			Audio119303_PlaylistManager.BROADCAST_ERROR_ACTION
		);
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		broadcastIntent.putExtra(
			Audio119303_PlaylistManager.EXTRA_STATUS,
			this.status.name()
		);
		// Null values are left out, so receivers see the extras as absent.
		if (filename != null) {
			broadcastIntent.putExtra(
				Audio119303_PlaylistManager.EXTRA_FILENAME,
				filename
			);
		}
		if (playlistId != null) {
			broadcastIntent
			.putExtra(
				Audio119303_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	// returns shared playlist
	static Playlist getSharedPlaylist() {
		return Audio119303_PlaylistManager.sharedPlaylist;
	}
	
	/**
	 * commit() is synchronous, so the persisted value is in place before the next status change or
	 * broadcast.
	 */
	private void persistStatus(final String key, final PlaylistStatus value) {
		// persist the status value in the shared preferences
		SharedPreferences sharedPreferences = 
			this.getSharedPreferences(
				Audio119303_PlaylistManager.IDENTIFIER,
				Context.MODE_PRIVATE
			);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = 
				sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit synchronously
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Invalid input skips writing entirely and falls through to ERROR_SAVING.
		if ( (playlist != null) &&
			 (filename != null) &&
			 !EMPTY_STRING.equals(filename) ) {
			// update status
			updateStatus(PlaylistStatus.SAVING);
			// create the loader that writes the playlist
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				// update status to saved
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// The failure falls through to ERROR_SAVING and an error broadcast carrying the
				// filename.
				e.printStackTrace();
			}
		}
		
		// update status to error save
		updateStatus(PlaylistStatus.ERROR_SAVING);
		
		// notify broadcast receiver of error
		broadcastError(filename, null);
	}
	
	/**
	 * Both copies must agree: the in-memory status feeds the broadcasts, and the persisted one
	 * feeds readStatus.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		persistStatus(Audio119303_PlaylistManager.STATUS_FIELD, newStatus);
	}
	
}
