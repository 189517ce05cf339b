/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through in-process broadcasts. Intents with the LOAD, EXPAND and SAVE actions are handled one at
 * a time on the worker thread by onHandleIntent, which uses loadPlaylist and savePlaylist and
 * keeps the result in the static playlist that the rest of the app reads. Every status change is
 * written to shared preferences, so the static readStatus checks report progress without a service
 * instance. A CANCEL intent is caught in onStartCommand on the main thread, which sets the
 * volatile flag and the loader or expander state that the worker thread checks after each step.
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

public class Audio119422_PlaylistManager extends IntentService {
	
	/**
	 * These volatile fields are written by the main thread in onStartCommand and onDestroy and
	 * read by the worker thread in onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the loaded or expanded playlist outlives the service, which can be destroyed once
	 * its queue is empty; it is replaced after each successful load or expansion.
	 */
	private static Playlist playlist;
	
	/**
	 * Set in onCreate, and every broadcast method depends on it, so broadcasts can only be sent
	 * after the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio119422_PlaylistManager() {
		super("Audio119422_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 tells loadPlaylist to skip the age check, so any playlist that loads
	 * without failure is accepted.
	 */
	static Intent createLoadIntent(Context appContext, String playlistDataFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, appContext, Audio119422_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", playlistDataFilename);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeds and the age test passes. Every other path
	 * returns null after setting a status, and the caller tells the cases apart by that status and
	 * the loader state. A cancelled loader returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long loadWithinMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10000 and a timestamp of 4000 give an age of 6000, which is
					// stale under a limit of 5000 but fresh under a limit of 0 or of 6000 or more.
					long playlistAge = now - loader.timestamp;
					// a playlist older than the allowed age (or dated in the future) is stale
					if ((loadWithinMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= loadWithinMillis))) {						
						Playlist result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in the
						// static playlist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
						return result;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return null;
	}
	
	/**
	 * Defaults to UNKNOWN when nothing has been stored; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.ElraRia.Audio119422.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) &&
			prefs.contains("STATUS")) {
			String ss = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(ss);
		}
		
		return s;
	}
	
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119422.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio119422_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, as an IOException during the save does. Success sets SAVED and broadcasts the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
			(filename != null) && 
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saver in loader, together with status SAVING, means onDestroy leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}			
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as this returns; the field copy is what broadcastError sends.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i); 
	}
	
	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ElraRia.Audio119422.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}
		} 
	}
	
	/**
	 * The STATUS extra is read from the status field, so callers must set the status first; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i); 
	}
	
	/**
	 * These checks read the persisted status rather than a live instance, so they reflect the last
	 * status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left to finish, while any pending or running load or expansion is
	 * cancelled; the worker thread then sees this through isCancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// Without the extra, the age limit defaults to 86,400,000 ms, that is 24 hours;
				// intents built by createLoadIntent carry 0 instead.
				long maxPlaylistAge = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked before the result because a cancel can arrive from
					// onStartCommand while loading runs; the cancelled flag also covers a cancel
					// that arrived before this intent started.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i); 
						return;
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						Audio119422_PlaylistManager.playlist = playlist;
						i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i); 
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or expansion stored; if nothing is
				// stored it ends with ERROR_EXPANDING and an error broadcast with no id.
				Playlist playlist = Audio119422_PlaylistManager.playlist;
				if (playlist != null) {
					String id = playlist.id;
					
					int filesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String saveFilename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, so with the save flag
					// set, savePlaylist is reached and reports ERROR_SAVING.
					boolean saveWhenExpandingStops = !"".equals(saveFilename) && 
							intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
										
					Playlist expanded = null;				
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {			
						Resources res = getResources();
						if (res != null) { 
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
				
								// The metadata fields are copied onto the expander before expand
								// runs, because its constructor takes only the id and the title.
								String[] files = res.getStringArray(filesResId);							
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled from the main thread during expand, so its
					// state is checked before the result is used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the static playlist is swapped for the expanded one
							// before the broadcast goes out, and the optional save then runs on
							// the expanded copy.
							Audio119422_PlaylistManager.playlist = expanded;
							i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						
						if (saveWhenExpandingStops) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes the current static playlist; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio119422_PlaylistManager.playlist;
				String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// nothing needed, cancel flag already set
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
}
