/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers without a service instance. The static currentPlaylist
 * links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file, so
 * EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Results go out as local broadcasts
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR), carrying the
 * filename, the playlist id or the status.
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

public class Audio119293_PlaylistManager extends IntentService {
	
	/**
	 * Ends in a dot so action and broadcast names can be built by appending to it; the preferences
	 * file name is this prefix with the dot removed.
	 */
	private static final String PACKAGE_PREFIX = "com.ElraRia.Audio119293.PlaylistManager.";	// $NON-NLS$

	/**
	 * Static, so it outlives a service instance and is shared with the static accessors and with
	 * every queued intent.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These four fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	public Audio119293_PlaylistManager() {
		super("Audio119293_PlaylistManager");	// $NON-NLS$
	}
    
	private LocalBroadcastManager localBroadcastManager;
	
    static Intent createLoadIntent(Context context, String filename) {
    	// The same action name that onHandleIntent matches for a load.
    	Intent intent = new Intent(PACKAGE_PREFIX+"action.LOAD", null, context, Audio119293_PlaylistManager.class);	// $NON-NLS$
    	intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);	// $NON-NLS$
    	// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
    	// extra gets the 24-hour default instead.
    	intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// $NON-NLS$
    	return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled or
     * failed. A failure sets ERROR_LOADING. In the cancelled case no status is set here, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Kept in a field so a CANCEL or onDestroy on the main thread can set this loader's state
    	// while the load runs.
    	this.playlistStore = new Playlist.PlaylistLoader();
    	Playlist newPlaylist = null;
    	if (this.playlistStore != null) {
    		try {
	            // The age is measured from before the load, so time spent reading the file does
	            // not count towards it.
	            long startTime = System.currentTimeMillis();	// $NON-NLS$
    			this.playlistStore.load(this, filename);
	            if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
	            	// Example: startTime 10,000 and stored timestamp 4,000 give age 6,000; with
	            	// maxAgeMillis 5,000 this is STALE and null is returned, while a timestamp of
	            	// 12,000 gives age -2,000 and is STALE too.
	            	long age = startTime - this.playlistStore.timestamp;
	                // Reject a stored playlist that is too old or dated in the future:
	    	        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
	    	        	setStatus(PlaylistStatus.STALE);
	            		return newPlaylist;
	                }
	    	        newPlaylist = this.playlistStore.getPlaylist(this);
	    	        setStatus(PlaylistStatus.FRESH);
	    	        // AudioService is notified only on the fresh path, not for stale, failed or
	    	        // cancelled loads.
	    	        AudioService.onPlaylistLoaded(newPlaylist);
	            } else if (this.playlistStore.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            return newPlaylist;
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
    			ioe.printStackTrace();
    	        setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        return newPlaylist;
    }

    @Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent and savePlaylist goes through this manager.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
    	// earlier intent is still being handled on the worker thread.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if ((PACKAGE_PREFIX+"action.CANCEL").equals(action)) {	// $NON-NLS$
	        	// -----------------
	        	// Cancel operation:
	        	// -----------------
	    		this.cancelled = true;
	    		if (this.playlistStore != null) {
	    			// The loader's state is set directly; onHandleIntent later sees it through
	    			// isCancelled and reports CANCELLED_LOADING.
	    			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (this.playlistExpander != null) {
	    			this.playlistExpander.cancel();
	    		}
            	// Stop this service:
            	stopSelf();
	        }
    	}
        // The CANCEL intent is still queued by the superclass; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// Check and make sure we're not in the middle of something...
    	if (this.status != PlaylistStatus.SAVING) {
	    	if (this.playlistStore != null) {
	    		if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
	    			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
    			this.playlistExpander.cancel();
    		}
    	}
		super.onDestroy();
    }
    
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Uses the same preferences file and key that saveStatusToPrefs writes. Returns UNKNOWN
    	// when nothing is stored; valueOf throws IllegalArgumentException if the stored text is
    	// not a PlaylistStatus name.
    	SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1), Context.MODE_PRIVATE);	// $NON-NLS$
        if (prefs != null && prefs.contains("STATUS")) {	// $NON-NLS$
	        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	// $NON-NLS$
        }
    	return status;
    }
    
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * True while a LOAD or EXPAND is in progress, as recorded in preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*package*/ static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a SAVE or EXPAND is in progress, as recorded in preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Updates both copies so that status-dependent code in this instance and readStatus elsewhere
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
    	saveStatusToPrefs("STATUS", newStatus);	// $NON-NLS$
	}
    
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        // Save playlist status to shared preferences:
    	SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1), Context.MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
	        	ed.putString(key, status.name());
	        	// commit writes synchronously, so readStatus sees the new value as soon as
	        	// setStatus returns.
	        	ed.commit();
	        }
    	}
    }
    
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED");	// $NON-NLS$
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);	// $NON-NLS$
        localBroadcastManager.sendBroadcast(intent);
	}
    
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX+"broadcast.ERROR");	// $NON-NLS$
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the error status before calling this.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", this.status.name());	// $NON-NLS$
        if (filename != null) {
        	intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);	// $NON-NLS$
        }
        if (playlistId != null) {
        	intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);	// $NON-NLS$
        }
        localBroadcastManager.sendBroadcast(intent);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	// ---------------------
        	// Process the operation:
        	// ---------------------
	        final String action = intent.getAction();
	        if ((PACKAGE_PREFIX+"action.LOAD").equals(action)) {	// $NON-NLS$
	        	// ------------
	        	// Load action:
	        	// ------------
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");	// $NON-NLS$
	        	// Without this extra the max age defaults to 86,400,000 ms, that is 24 hours.
	        	final long maxAgeMillis = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// $NON-NLS$
	        	Playlist newPlaylist = null;
	        	if (filename != null && !"".equals(filename)) {
		        	newPlaylist = loadPlaylist(filename, maxAgeMillis);
		        	// Cancellation wins over any result: a playlist loaded just before the cancel
		        	// is still reported as CANCELLED_LOADING and is not made current.
		        	if (this.cancelled ||
		        			(this.playlistStore != null && this.playlistStore.isCancelled()) ||
		    				(this.playlistExpander != null && this.playlistExpander.isCancelled()))
		        	{
	    	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (newPlaylist != null) {
						if (newPlaylist != null) {
			                final Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED");	// $NON-NLS$
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                if (newPlaylist != null) {
			    	        	// Save newly loaded playlist as the current playlist:
			    	        	Audio119293_PlaylistManager.currentPlaylist = newPlaylist;
			                	// Receivers get the filename and the id of the playlist that is
			                	// now current.
			                	broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);	// $NON-NLS$
			                	broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);	// $NON-NLS$
			                }
			                localBroadcastManager.sendBroadcast(broadcastIntent);
						}
		        	} else {
		                // The STATUS extra tells receivers why: STALE, NOT_FOUND or
		                // ERROR_LOADING.
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");	// $NON-NLS$
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", this.status.name());	// $NON-NLS$
		                broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);	// $NON-NLS$
		                localBroadcastManager.sendBroadcast(broadcastIntent);
		        	}
	        	} else {
	        		// Filename is null or blank: could not be loaded:
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if ((PACKAGE_PREFIX+"action.EXPAND").equals(action)) {	// $NON-NLS$
	        	// --------------
	        	// Expand action:
	        	// --------------
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist newPlaylist = null;
	        	// Copied to a local so the whole action uses one playlist even though the static
	        	// field is replaced further down.
	        	final Playlist currentPlaylist = Audio119293_PlaylistManager.currentPlaylist;
	        	if (currentPlaylist != null) {
	        		String currentPlaylistId = currentPlaylist.id;
		        	int filesResId = 0;
		        	int titlesResId = 0;
		        	int descriptionsResId = 0;
		        	int trackTypesResId = 0;
		        	// Each id falls back to 0 when its extra is missing.
		        	filesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);	// $NON-NLS$
		        	titlesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);	// $NON-NLS$
		        	descriptionsResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);	// $NON-NLS$
		        	trackTypesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	// $NON-NLS$
		        	final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");	// $NON-NLS$
		        	// A null filename passes this test; with the save flag set, savePlaylist then
		        	// rejects it and reports ERROR_SAVING.
		        	final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	// $NON-NLS$
    	    		// A cancel that arrived before this point skips building the expansion
    	    		// altogether.
    	    		if (this.cancelled) {
	    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylist.id);
	    	        	return;
	        		} else {
		        		if (currentPlaylist != null) {
			        		final Resources res = getResources();
			        		if (res != null) {
			        			// The expander starts from the current playlist's id and its
			        			// title.
			        			this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			        			if (this.playlistExpander != null) {
					        		// Each id must name a string-array resource, since
					        		// getStringArray throws Resources.NotFoundException otherwise
					        		// and nothing here catches it.
					        		final String[] resFiles = res.getStringArray(filesResId);
					        		final String[] resTitles = res.getStringArray(titlesResId);
					        		final String[] resDescriptions = res.getStringArray(descriptionsResId);
					        		final String[] resTrackTypes = res.getStringArray(trackTypesResId);
			        				// Carry the playlist's expansion settings over to the expander:
			        				playlistExpander.description = currentPlaylist.description;
			        				playlistExpander.language = currentPlaylist.language;
			        				playlistExpander.author = currentPlaylist.author;
			        				playlistExpander.copyright = currentPlaylist.copyright;
			        				// The four arrays go to expand and build returns the new
			        				// playlist.
			        				newPlaylist = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
			        			}
		        			}
			        	}
	        		}
	        		// The expander may be cancelled while expand runs; that check comes first, so
	        		// a built playlist is dropped and CANCELLED_EXPANDING is reported.
	        		if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylistId);
	        		} else if (newPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService gets the playlist from before expansion; the static field
	        			// is replaced only after this call.
	        			AudioService.onPlaylistExpanded(currentPlaylist);
		                if (newPlaylist != null) {
			                final Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED");	// $NON-NLS$
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                if (newPlaylist != null) {
				            	// Save playlist contents as the current playlist:
			                	Audio119293_PlaylistManager.currentPlaylist = newPlaylist;
			                	broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);	// $NON-NLS$
			                }
			                localBroadcastManager.sendBroadcast(broadcastIntent);
		                }
		    	    	// Saving comes after the EXPANDED broadcast, so receivers see
		    	    	// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
		    	    	if (shouldSave) {
		    	    		savePlaylist(newPlaylist, filename);
		        		}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, currentPlaylistId);
	        		}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	        	}
	        } else if ((PACKAGE_PREFIX+"action.SAVE").equals(action)) {	// $NON-NLS$
	        	// ------------
	        	// Save action:
	        	// ------------
	        	setStatus(PlaylistStatus.SAVING);
	        	// If no playlist is current, savePlaylist gets null and reports ERROR_SAVING.
	        	final Playlist currentPlaylist = Audio119293_PlaylistManager.currentPlaylist;
	        	final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");	// $NON-NLS$
	        	savePlaylist(currentPlaylist, filename);
	        } else if ((PACKAGE_PREFIX+"action.CANCEL").equals(action)) {	// $NON-NLS$
	        	// Cancellation is handled in onStartCommand().
	        }
        }
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to the error status
		// at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written and sits in playlistStore, so onDestroy
			// sees SAVING and leaves it uncancelled.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
    			this.playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
    	        // ... saved new playlist -- broadcast event for PlaylistBrowser:
    	        broadcastPlaylistSaved(filename);
    	        // Returning here keeps a successful save out of the error path below.
    	        return;
			} catch (IOException ioe) {
    			ioe.printStackTrace();
			}
        }
    	// Save an "error" status
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
}
