/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items keyed by URL and drives four helper
 * services through intents and local broadcasts: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader persist and restore cache files, and AudioCacheUpdater records downloads made
 * for a cache file other than the active one. Each helper reports back by broadcast to one inner
 * receiver, which updates item state, the pending-download set, the download counter and the
 * foreground notification, then re-broadcasts an AudioCache event for clients. A static registry
 * shares loaded maps by cache file name. The fields currentFile, savingFile and loadingFile mark
 * the active cache file and any outstanding save or load, and lastChangeTime against lastSaveTime
 * decides whether a save is due.
 */
package com.ElraRia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Static map from cache file name to its AudioCacheMap, shared by every instance of the
     * service. registerCache creates it on first use, so it is null until then and each reader
     * checks for null before using it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    /**
     * Assigned in onCreate; every outgoing event and every receiver registration goes through it,
     * so all of this traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the active map belongs to. It is empty until selectFile runs. It tags
     * each download request, and receivers compare against it to decide whether an event concerns
     * the active map.
     */
    private String currentFile = "";
    /**
     * Name of the file with a save request outstanding. saveCache refuses a second request for the
     * same name while it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR. It
     * starts as null, which equals no file name.
     */
    private String savingFile;
    /**
     * Name of the file with a load request outstanding. loadFile refuses a second request for the
     * same name, and the loader receiver clears it once that load ends.
     */
    private String loadingFile;
    /**
     * When non-empty, this file is loaded as soon as the outstanding save reports back. It is
     * cleared once a load for it has been started or has finished.
     */
    private String pendingFile = "";

    /**
     * Set only when the saver reports SAVED for savingFile, not when the save is requested.
     */
    private long lastSaveTime;
    /**
     * Bumped on every status change and on each merge or load result. hasUnsavedChanges compares
     * it with lastSaveTime; for example, a change at 5000 ms after a save at 4000 ms means a save
     * is due.
     */
    private long lastChangeTime;

    /**
     * Each of the four receivers is created and registered in onCreate only if its field is null,
     * and is unregistered and nulled in onDestroy, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * URLs this service is tracking as downloads in flight. The ArraySet is created on the first
     * add and set back to null whenever it empties, so null means nothing is pending and every
     * reader checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so progress updates change the same notification that
     * startForeground showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that put the service in the foreground. startForegroundNotification
     * increments it, and each completion, cancel or error of a tracked URL decrements it. At zero
     * it is clamped back to 0, unsaved changes are saved and the notification is removed.
     */
    private int activeDownloads;

    private PlaylistLoader.StatusListener listener;

    /**
     * Passed to every map this service creates or adopts. It turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String from_uri, String path, boolean succeeded) {
            if (succeeded)
                broadcastDeleted(from_uri, path);
            else
                broadcastErrorFor(from_uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map created with the object, before onCreate. onCreate replaces it only if it is null or the
     * EMPTY instance, and attaches statusListener in either case.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to whichever map is active. Every item status change is stamped as a change so the
     * next saveIfChanged persists it. It is then broadcast as STATUS_CHANGE with the enum name and
     * the item key, and forwarded to listener if one is set.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent event = new Intent();
            event.setAction("com.ElraRia.AudioCache.broadcast.STATUS_CHANGE");
            event.addCategory(Intent.CATEGORY_DEFAULT);
            event.putExtra("com.ElraRia.extra.STATUS", status.name());
            event.putExtra("com.ElraRia.extra.FILE", key);
            broadcastManager.sendBroadcast(event);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };


    /**
     * Handles AudioCacheSaver results. A result is acted on only if its FILENAME matches
     * savingFile; results for any other name are ignored. Success, cancel and error all clear
     * savingFile and then start the load waiting in pendingFile, so that load runs only after the
     * save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only success advances lastSaveTime. After a cancel or an error,
                    // hasUnsavedChanges stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    // loadFile also clears pendingFile when the names match, so the reset below
                    // just makes sure the waiting name is not loaded a second time.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ElraRia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ElraRia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // The generic error event carries an empty FILE extra, so listeners cannot
                    // tell which file failed to save.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater results. FileDownloaderReceiver starts the updater when a download
     * finishes for a cache file other than the active one. KEY holds the downloaded URL and PATH
     * its local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.ElraRia.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ElraRia.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the extras copied from the
                    // downloader's broadcast. If its sender has cancelled it, the
                    // CanceledException is swallowed and nothing plays.
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.ElraRia.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // If this service tracked the URL, the download is retired here: the URL is
                    // removed from pendingDownloads and the counter goes down. An untracked URL is
                    // only re-broadcast as DOWNLOADED.
                    if (isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // For example, with two tracked downloads the first completion leaves 1
                        // and nothing else happens. The second reaches 0, saves any changes and
                        // calls stopForeground(true), which also removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(from_uri, to_path);
                }
            } else if ("com.ElraRia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.KEY");
                // A cancel only matters for a URL this service tracked. Unlike success, no event
                // is re-broadcast to clients.
                if (from_uri == null || from_uri.length() <= 0 || !isPendingDownload(from_uri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(from_uri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ElraRia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.KEY");
                // As with cancel, an updater error only retires a tracked download and sends no
                // ERROR event.
                if (from_uri != null && from_uri.length() > 0 && isPendingDownload(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. A normal
     * load restores the active cache file. A merge-and-delete, started by mergeAndDeleteCache,
     * folds another cache file into the active map and then removes that file and its registry
     * entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("com.ElraRia.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // The loaded map is looked up in the static registry under the loaded
                            // file's name. If none is registered under that name, the result is
                            // dropped.
                            AudioCacheMap loaded_cache = getCache(file);
                            if (loaded_cache != null) {
                                if (loaded_cache != null) {
                                    loaded_cache.deleteListener = deleteCallback;
                                    loaded_cache.statusListener = statusListener;
                                    // The entries of the map that was active are merged into the
                                    // loaded map, which then becomes the active map. It is
                                    // registered under currentFile, not under the merged file's
                                    // name.
                                    if (loaded_cache != cache && cache != null)
                                        loaded_cache.mergeFrom(cache);
                                    cache = loaded_cache;
                                    registerCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name in app-private file storage.
                                // The delete runs as a FileDeleteTask, and MergeCleanupCallback
                                // ignores the outcome.
                                File cache_file = getFileStreamPath(file);
                                String path = cache_file.getAbsolutePath();
                                if (cache_file.exists()) {
                                    FileDeleteTask delete_op = new FileDeleteTask(new MergeCleanupCallback(AudioCacheService.this, path));
                                    delete_op.execute(new String[]{path});
                                }
                                // Marking the name as not found makes mergeAndDeleteCache skip it
                                // from now on. Removing the registry entry stops getCache from
                                // returning the merged map under the old name.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(file);
                                // Stamping a change makes the next saveIfChanged persist the
                                // merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A normal load applies only if the file is still currentFile. selectFile
                        // with true merges the map that was active into the one the loader
                        // registered. If no map is registered, selectFile creates an empty one,
                        // and its loadFile call does nothing because loadingFile still equals
                        // file; this is why loadingFile is cleared only afterwards.
                        if (file.equals(currentFile)) {
                            selectFile(file, true);
                            if (file.equals(pendingFile))
                                pendingFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.ElraRia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                // A cancel is reported only for the load that is outstanding.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.ElraRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.ElraRia.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged so it is not requested again. In normal
                // mode the outstanding load is reported as a generic error.
                if (merge_and_delete)
                    markNotFound(AudioCacheService.this, file);
                else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ElraRia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.ElraRia.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without flagging the file, so a later
                // mergeAndDeleteCache call will request it again.
                if (!merge_and_delete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. AUDIO_CACHE_FILENAME names the cache file the download was
     * started for, and is_current_file tells whether that is the active map's file. An event for
     * another file is still applied to the active map when cache.isDownloaded returns true for the
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.ElraRia.extra.AUDIO_CACHE_FILENAME");
            boolean is_current_file = (file != null && file.equals(currentFile));
            // Marks the item DOWNLOADING and tracks the URL, which the ArraySet keeps only once,
            // then re-broadcasts with the destination path. activeDownloads is not changed here.
            if ("com.ElraRia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current_file || cache.isDownloaded(from_uri))) {
                    String to_path = intent.getStringExtra("com.ElraRia.extra.TO_PATH");
                    cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(from_uri);
                    Intent downloading_event = new Intent();
                    downloading_event.setAction("com.ElraRia.AudioCache.broadcast.DOWNLOADING");
                    downloading_event.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading_event.putExtra("com.ElraRia.extra.FROM_URI", from_uri);
                    downloading_event.putExtra("com.ElraRia.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(downloading_event);
                }
            }
            if ("com.ElraRia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // Completion that concerns the active map: the item is flagged cached and set
                    // to DOWNLOADED before clients are told.
                    if (is_current_file || cache.isDownloaded(from_uri)) {
                        String to_path = intent.getStringExtra("com.ElraRia.extra.TO_PATH");
                        cache.setCached(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                        boolean auto_play = intent.getBooleanExtra("com.ElraRia.extra.AUTOPLAY", false);
                        if (auto_play) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.ElraRia.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }
                        // Read before the URL is removed below, because removing it turns
                        // isPendingDownload false. A download for the current file counts as
                        // tracked even if the URL was never added.
                        boolean was_interactive = (is_current_file || isPendingDownload(from_uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Only tracked downloads give back their count. When the last one ends,
                        // changes are saved and the service leaves the foreground.
                        if (was_interactive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater so
                    // it is recorded in that file. The updater gets all of the original extras
                    // plus AUDIO_CACHE_FILENAME, KEY and PATH, and its reply goes to
                    // AudioCacheUpdaterReceiver. This runs even when the active map also recorded
                    // the item above.
                    if (!is_current_file) {
                        String to_path = intent.getStringExtra("com.ElraRia.extra.TO_PATH");
                        if (file != null && !file.isEmpty() &&
                                from_uri != null && !from_uri.isEmpty() &&
                                to_path != null && !to_path.isEmpty()) {
                            Intent download_op = new Intent("com.ElraRia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                download_op.putExtras(intent.getExtras());
                            download_op.putExtra("com.ElraRia.extra.AUDIO_CACHE_FILENAME", file);
                            download_op.putExtra("com.ElraRia.extra.KEY", from_uri);
                            download_op.putExtra("com.ElraRia.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, download_op);
                        }

                    }
                }
            } else if ("com.ElraRia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current_file || cache.isDownloaded(from_uri))) {
                    long progress_bytes = intent.getLongExtra("com.ElraRia.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.ElraRia.extra.TOTAL_BYTES", 0);
                    String baseFile = "";
                    String to_path = intent.getStringExtra("com.ElraRia.extra.TO_PATH");
                    if (to_path != null) {
                        // The shown name is the last path segment, split on '/' and, if there is
                        // none, on '\\'. For example "/cache/a1.mp3" gives "a1.mp3", and a path
                        // with no separator is shown whole.
                        int start = to_path.lastIndexOf('/');
                        if (start < 0)
                            start = to_path.lastIndexOf('\\');
                        if (start >= 0)
                            baseFile = to_path.substring(start + 1);
                        else
                            baseFile = to_path;
                    }
                    // Uses total_bytes as the maximum and progress_bytes as the current value,
                    // both narrowed to int; false asks for a determinate bar. The notify id
                    // matches the one given to startForeground, so this updates the foreground
                    // notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(baseFile)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ElraRia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
                // The item is marked CANCELLED whenever the event concerns the active map, but the
                // counter is reduced only for the current file or a tracked URL.
                if (from_uri == null || from_uri.length() <= 0 || !(is_current_file || cache.isDownloaded(from_uri)))
                    return;
                cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                if (!is_current_file && !isPendingDownload(from_uri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(from_uri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ElraRia.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current_file || cache.isDownloaded(from_uri))) {
                    // The downloader's message is put in the FILE extra of the ERROR event; when
                    // it is missing or empty, the generic error with an empty FILE is sent
                    // instead. The counter is then reduced as for a cancel.
                    cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent error_event = new Intent();
                        error_event.setAction("com.ElraRia.AudioCache.broadcast.ERROR");
                        error_event.addCategory(Intent.CATEGORY_DEFAULT);
                        error_event.putExtra("com.ElraRia.extra.FILE", message);
                        broadcastManager.sendBroadcast(error_event);
                    } else
                        broadcastError();
                    if (!is_current_file && !isPendingDownload(from_uri))
                        return;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use, matching the rule that null means nothing is pending.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Null-safe for both the set and the URL, so callers can pass an unchecked intent extra.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Value passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored, and a null map removes the entry instead of storing it.
     * ConcurrentHashMap accepts neither null keys nor null values, which is why both checks come
     * before put.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * Stores a persistent flag "notfound_" plus the file name in the private preferences file
     * "AudioCacheService". apply() writes in the background. Nothing in this class clears the
     * flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound set; it is false for an empty name or an unflagged file.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    public final boolean downloadFile(String url) {
        return downloadWithOptions(url, /* overwrite: */ false, /* autoplay: */ false, null);
    }

    /**
     * Returns true when the item is already pending, already on disk, or a download has been
     * started. It returns false with no active map, with an empty URL, or when NetworkState
     * disallows downloading. The pending check comes first, so a repeat request neither counts nor
     * starts a second download.
     */
    public final boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        if (isPendingDownload(url))
            return true;
        if (cache == null || url == null || url.length() <= 0)
            return false;
        // A cached entry whose file still exists is only marked READY and announced as
        // ALREADY_IN_CACHE. If the file has vanished, the request falls through to a new download.
        if (!overwrite && cache.isCached(url)) {
            String to_path = cache.getPath(url);
            File destination_file = new File(to_path);
            if (destination_file.exists()) {
                cache.setStatus(url, CacheItem.CacheState.READY);
                broadcastAlreadyCached(url, to_path);
                return true;
            }
        }
        // Checked after the cache hit, so items already on disk are served even when downloads are
        // not allowed.
        if (!NetworkState.isDownloadAllowed())
            return false;
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        // The cache directory is created before the downloader writes there, and the temp path is
        // stored on the item, so the TO_PATH extra reads back the same value.
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        String to_path = cache.getTempPath(url);
        cache.setPath(url, to_path);
        Intent download_op = new Intent(this, FileDownloader.class);
        download_op.putExtra("com.ElraRia.extra.FROM_URI", url);
        download_op.putExtra("com.ElraRia.extra.TO_PATH", cache.getPath(url));
        download_op.putExtra("com.ElraRia.extra.ACCEPT_HEADER", "audio/*");
        download_op.putExtra("com.ElraRia.extra.AUTOPLAY", autoplay);
        download_op.putExtra("com.ElraRia.extra.AUDIO_CACHE_FILENAME", currentFile);
        download_op.putExtra("com.ElraRia.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplay_intent != null)
            download_op.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoplay_intent);
        // The overwrite argument only decides whether the cache hit check above is skipped.
        download_op.putExtra("com.ElraRia.extra.OVERWRITE", false);
        // Tells the downloader to reject responses of type text/html.
        ArrayList<String> exclude_mime_types = new ArrayList<>();
        exclude_mime_types.add("text/html");
        download_op.putStringArrayListExtra("com.ElraRia.extra.UNACCEPTABLE_MIME_TYPES", exclude_mime_types);
        // Raises activeDownloads and enters the foreground before the download starts. The URL is
        // then tracked, so the receivers can later reduce the count for this exact URL.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(download_op);
        addPendingDownload(url);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a CANCELLED
     * broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel_op = new Intent("com.ElraRia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel_op.putExtra("com.ElraRia.extra.FROM_URI", url);
                cancel_op.putExtra("com.ElraRia.extra.TIMESTAMP", System.currentTimeMillis());
                cancel_op.putExtra("com.ElraRia.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel_op);
            }
        }
    }

    /**
     * Returns true whenever the item is flagged cached, even though the delete runs in the
     * background and may still fail; the outcome is reported later as DELETED or ERROR. If the
     * file is already gone, the entry is reset with no broadcast. A cached entry with an empty
     * path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache == null || url == null || url.length() <= 0)
            return false;
        if (cache.isCached(url)) {
            final String path = cache.getPath(url);
            if (path != null && path.length() > 0) {
                File destination_file = new File(path);
                if (destination_file.exists()) {
                    FileDeleteTask delete_op = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                cache.setCached(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    delete_op.execute(new String[]{path});
                } else {
                    cache.setCached(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This getter and the ones below are null-safe because onDestroy sets cache to null; without a
     * map they return defaults or do nothing.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final String getItemPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    public final boolean isItemCached(String url) {
        return cache != null && cache.isCached(url);
    }

    public final boolean isItemDownloaded(String url) {
        return cache != null && cache.isDownloaded(url);
    }

    public final String getItemName(String url) {
        return cache != null ? cache.getName(url) : "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    public final void setItemPositionAndStatus(String url, int position, CacheItem.CacheState status) {
        if (cache != null)
            cache.setPositionAndStatus(url, position, status);
    }

    public final void setItemCached(String url, boolean cached) {
        if (cache != null)
            cache.setCached(url, cached);
    }

    public final void setItemPosition(String url, int position) {
        if (cache != null)
            cache.setPosition(url, position);
    }

    /**
     * Skips the active file and any name already flagged not found. The loader replies through
     * AudioCacheLoaderReceiver with MERGE_AND_DELETE set. file must not be null, because its
     * length is read first.
     */
    public final void mergeAndDeleteCache(String file) {
        if (file.length() > 0 && !isNotFound(this, file) && !file.equals(currentFile)) {
            Intent load_op = new Intent(this, AudioCacheLoader.class);
            load_op.putExtra("com.ElraRia.extra.FILENAME", file);
            load_op.putExtra("com.ElraRia.extra.MERGE_AND_DELETE", true);
            startService(load_op);
        }
    }


    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one active download. Repeated startForeground calls with the same id replace
     * the one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Makes the map registered for file the active one. With none registered, a fresh empty map is
     * created, registered and loaded, and the old map is dropped without merging. With one
     * registered, its listeners are moved to this service and the old map is merged in if
     * requested. currentFile changes last in both cases.
     */
    private void selectFile(String file, boolean merge_previous_cache) {
        AudioCacheMap loaded_cache = getCache(file);
        if (loaded_cache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(file, cache);
            loadFile(file);
        } else {
            loaded_cache.deleteListener = deleteCallback;
            loaded_cache.statusListener = statusListener;
            if (merge_previous_cache && cache != null && loaded_cache != cache)
                loaded_cache.mergeFrom(cache);
            cache = loaded_cache;
        }
        currentFile = file;
    }

    /**
     * Does nothing for an empty name or the current one. If no current file is set yet, the new
     * file takes over the current entries by merging, which only happens when a map is already
     * registered for it. Otherwise the current map is saved under its old name first and the
     * switch happens without merging. With no active map it just selects.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile))
                    return;
                if (!(currentFile != null && currentFile.length() > 0)) {
                    selectFile(file, true);
                    return;
                }
                saveCurrent();
            }
            selectFile(file, false);
        }
    }

    /**
     * Ignores an empty name, a null map and a file that is already being saved. The map is
     * registered under the name before AudioCacheSaver starts as a foreground service, and
     * savingFile gates further requests until the saver reports back.
     */
    private void saveCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent save_op = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            save_op.putExtra("com.ElraRia.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, save_op);
        }
    }

    /**
     * Skips a load that is already outstanding for the same name. It clears pendingFile when that
     * name was the one waiting.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent load_op = new Intent(this, AudioCacheLoader.class);
            load_op.putExtra("com.ElraRia.extra.FILENAME", file);
            loadingFile = file;
            startService(load_op);
            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Saves the active map under currentFile only if something changed since the last successful
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile, cache);
        }
    }

    private void saveCache(String file) {
        saveCache(file, cache);
    }

    /**
     * Registers the active map under currentFile before saving it; saveCache registers it again,
     * which stores the same map.
     */
    private void saveCurrent() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver registration below and every event goes through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Sets the static cache directory on AudioCacheMap to the app's cache directory, where
        // downloads are placed.
        AudioCacheMap.directory = getCacheDir().getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map created with the object unless it is null or the shared EMPTY instance,
        // then attaches the status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ElraRia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ElraRia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ElraRia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ElraRia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ElraRia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ElraRia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts with no save outstanding, so the first save request
                // is not refused.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ElraRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ElraRia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ElraRia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, the first load request starts with no load outstanding.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ElraRia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ElraRia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before saving and detaching listeners, so no callbacks reach the
        // service while it is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of unsaved changes; the map is then detached from this service's callbacks
        // and dropped, so the wrapper methods return defaults from now on.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and
        // LOAD_CACHE fall back to currentFile when no FILENAME is given, and SAVE_CACHE with
        // ONLY_IF_CHANGED saves only when hasUnsavedChanges is true.
        String action = intent.getAction();
        if (action.equals("com.ElraRia.AudioCache.action.START")) {

        } else if (action.equals("com.ElraRia.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ElraRia.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(file);
        } else if (action.equals("com.ElraRia.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            loadFile(file);
        } else if (action.equals("com.ElraRia.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ElraRia.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ElraRia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ElraRia.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.ElraRia.extra.AUTOPLAY_INTENT");
            downloadWithOptions(url, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.ElraRia.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.ElraRia.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY means Android does not restart the service by itself after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each broadcast helper sends a CATEGORY_DEFAULT intent through the local manager. SAVED and
     * CANCELLED carry the file name in FILENAME.
     */
    private void broadcastSaved(String file) {
        Intent success_event = new Intent();
        success_event.setAction("com.ElraRia.AudioCache.broadcast.SAVED");
        success_event.addCategory(Intent.CATEGORY_DEFAULT);
        success_event.putExtra("com.ElraRia.extra.FILENAME", file);
        broadcastManager.sendBroadcast(success_event);
    }

    final void broadcastCancelled(String file) {
        Intent cancelled_event = new Intent();
        cancelled_event.setAction("com.ElraRia.AudioCache.broadcast.CANCELLED");
        cancelled_event.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled_event.putExtra("com.ElraRia.extra.FILENAME", file);
        broadcastManager.sendBroadcast(cancelled_event);
    }

    /**
     * Sent by downloadWithOptions when the item's file is already on disk, with the same extras as
     * a DOWNLOADED event.
     */
    private void broadcastAlreadyCached(String from_uri, String to_path) {
        Intent cached_event = new Intent();
        cached_event.setAction("com.ElraRia.AudioCache.broadcast.ALREADY_IN_CACHE");
        cached_event.addCategory(Intent.CATEGORY_DEFAULT);
        cached_event.putExtra("com.ElraRia.extra.FROM_URI", from_uri);
        cached_event.putExtra("com.ElraRia.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(cached_event);
    }

    /**
     * The generic error uses an empty FILE extra, which tells listeners it is not tied to a URL or
     * message.
     */
    final void broadcastError() {
        Intent error_event = new Intent();
        error_event.setAction("com.ElraRia.AudioCache.broadcast.ERROR");
        error_event.addCategory(Intent.CATEGORY_DEFAULT);
        error_event.putExtra("com.ElraRia.extra.FILE", "");
        broadcastManager.sendBroadcast(error_event);
    }

    /**
     * url goes into the FILE extra and error into ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String url, String error) {
        Intent error_event = new Intent();
        error_event.setAction("com.ElraRia.AudioCache.broadcast.ERROR");
        error_event.addCategory(Intent.CATEGORY_DEFAULT);
        error_event.putExtra("com.ElraRia.extra.ERROR_MESSAGE", error);
        error_event.putExtra("com.ElraRia.extra.FILE", url);
        broadcastManager.sendBroadcast(error_event);
    }

    /**
     * Sent for both active-map and updater completions, with the source URL and local path.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent complete_event = new Intent();
        complete_event.setAction("com.ElraRia.AudioCache.broadcast.DOWNLOADED");
        complete_event.addCategory(Intent.CATEGORY_DEFAULT);
        complete_event.putExtra("com.ElraRia.extra.FROM_URI", from_uri);
        complete_event.putExtra("com.ElraRia.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(complete_event);
    }

    /**
     * Sent after a normal load and after a merge; in merge mode it carries the merged file's name,
     * not currentFile.
     */
    final void broadcastLoaded(String file) {
        Intent load_event = new Intent();
        load_event.setAction("com.ElraRia.AudioCache.broadcast.LOADED");
        load_event.addCategory(Intent.CATEGORY_DEFAULT);
        load_event.putExtra("com.ElraRia.extra.FILENAME", file);
        broadcastManager.sendBroadcast(load_event);
    }

    /**
     * Shared by deleteCachedFile and deleteCallback, with the URL and the path that was removed.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent complete_event = new Intent();
        complete_event.setAction("com.ElraRia.AudioCache.broadcast.DELETED");
        complete_event.addCategory(Intent.CATEGORY_DEFAULT);
        complete_event.putExtra("com.ElraRia.extra.FROM_URI", from_uri);
        complete_event.putExtra("com.ElraRia.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(complete_event);
    }
}
