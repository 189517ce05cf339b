package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: LOAD, EXPAND and SAVE intents run one at a time on a single worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so the volatile fields below are shared by
 * both threads.
 */
public class Audio119318_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ElraRia.Audio119318.PlaylistManager";

	private static final String ACTION_PREFIX = "com.ElraRia.Audio119318.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The playlist most recently loaded, expanded or set.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced on every load and save. CANCEL and onDestroy mark it cancelled while it is pending
	 * or running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Mirrored into shared preferences by setStatus, so the static readers below can see it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio119318_PlaylistManager() {
		super("Audio119318_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. A LOAD intent without this extra
	 * gets 24 hours instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context,
				Audio119318_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (this.loader != null) {
			try {
				// Taken before load, so age is measured from the moment loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// nothing more to do if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed load sets ERROR_LOADING. onHandleIntent turns a cancelled
					// loader into CANCELLED_LOADING.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Example: maxAge 86400000 and a timestamp 25 hours before now give age 90000000,
				// which is too old, so the status is STALE.
				final long age = now - loader.timestamp;
				// if the max age of the playlist is given as a number of millisecs other than
				// zero, then fail to load if the playlist is too old or its age is negative
				if ((maxAge > 0) && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// notify the audio service of this newly loaded but not yet expanded playlist
				AudioService.onPlaylistLoaded(result);				
			} catch (final FileNotFoundException e) {
				// Every failure path returns null, so onHandleIntent broadcasts
				// PLAYLIST_NOT_LOADED carrying the status set here.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 			
		return result;
	}
	
	
	/**
	 * Reads the status of the playlist manager stored in the preferences.
	 * 
	 * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String s = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}	
	
	/**
	 * Gets the action prefix for this service.
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the global instance of the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// A static field, so the playlist outlives this service instance and is shared by every
		// caller in the process.
		Audio119318_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set only after save returns. An IOException falls through to
				// ERROR_SAVING below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Sets the status of playlist manager.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// also store the status as a preference
		putStatusPref(PREF_STATUS, status);				
	}
	
	/**
	 * Stores the specified playlist status as a preference.
	 * 
	 * @param statusName the name of the status preference.
	 * @param status the playlist status to store.
	 */
	private void putStatusPref(final String statusName, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				// commit writes synchronously, so a status read right after setStatus, from any
				// component, already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error of the playlist manager, with the current status.
	 * 
	 * @param filename
	 *            the filename of the playlist.
	 * @param playlistId 
	 *            the playlist id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Every error uses the same action, so listeners tell the failed operation apart by
		// EXTRA_STATUS.
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);		
		// add the status extra
		i.putExtra(EXTRA_STATUS, status.name());
		// add the filename extra
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		// add the playlist id extra
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Broadcasts that a playlist was saved to a file.
	 * 
	 * @param filename
	 *            the filename of the playlist.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);		
		// add the filename extra
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Gets the global instance of the current playlist.
	 * @return the currentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether the playlist is currently being expanded.
	 * 
	 * @param context
	 *            the Context to use for detecting the current status.
	 * @return true if the playlist service is expanding, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the playlist is currently being loaded or expanded.
	 * 
	 * @param context
	 *            the Context to use for detecting the current status.
	 * @return true if the playlist manager is loading or expanding , false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the playlist is currently being saved or expanded.
	 * 
	 * @param context
	 *            the Context to use for detecting the current status.
	 * @return true if the playlist manager is saving or expanding , false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the save can run to completion. Loading loaders
		// and any busy expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first so isLoadingOrExpanding reports true for the whole load, including the
			// empty-filename check.
			setStatus(PlaylistStatus.LOADING);			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours. An explicit 0 disables the age check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);			
				broadcastError(filename, null);
				return;
			}
			// CANCEL can arrive on the main thread while this runs, so the cancel flags are
			// checked only after it returns. A cancel wins over any result.
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// bail out if loading or expanding was cancelled
			if (cancelled 
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// notify listeners that the playlist was NOT loaded
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// add the status extra
				i.putExtra(EXTRA_STATUS, status.name());
				// add the filename extra
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			
			if (playlist != null) {
				// notify listeners that the playlist was loaded
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// store a reference to the current playlist
				currentPlaylist = playlist;
				// add the filename extra
				i.putExtra(EXTRA_FILENAME, filename);
				// add the playlist id extra
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);					
			Playlist result = null;
			final Playlist playlist = getCurrentPlaylist();
			// there is nothing to expand without a current playlist
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured here so cancel and error broadcasts carry the id of the playlist being
			// expanded.
			final String playlistId = playlist.id;
			// extract parameters from the intent
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Only an empty filename turns saving off. A null one leaves shouldSave true, and
			// savePlaylist then ends in ERROR_SAVING.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// get the flag indicating whether to save the playlist after expanding it
			final boolean shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
			
			if (cancelled) {
				// the manager was cancelled, so the playlist is not expanded
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				result = null;
				return;
			} else if (playlist == null) {
				result = null;
			} else {
				final Resources resources = getResources();
				if (resources == null) {
					// bail out
					result = null;
				} else {
					// expand the playlist
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copies the loaded playlist's metadata so the expanded playlist keeps its
						// title, author, description and image.
						expander.description = playlist.description;
						expander.language = playlist.language;
						expander.author = playlist.author;
						expander.copyright = playlist.copyright;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}						
				}
			}
			// bail out if the expander was cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// notify the audio service that the playlist was expanded
				AudioService.onPlaylistExpanded(playlist);	
				if (result != null) {
					// notify listeners that the playlist was expanded
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// store a reference to the current playlist
					currentPlaylist = result;										
					// add the playlist id extra
					i.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(i);
				}
				// now save the playlist, if appropriate
				if (shouldSave) {
					// Saves the expanded result, which is now currentPlaylist, so a later SAVE
					// writes the same playlist.
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);					
			final Playlist playlist = getCurrentPlaylist();			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, this ends in ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would see CANCEL only after the
			// running LOAD or EXPAND had finished.
			if (ACTION_CANCEL.equals(action)) {
				// cancel the playlist loader or playlist expander, whichever is managing the
				// playlist
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
