/*
 * Keeps an index from track URL to CacheItem in least-recently-used order, bounded by capacity,
 * and serializes it as a JSON array. Every lookup through items.get moves that URL to the recent
 * end, and so does every new entry made through itemFor. itemFor then calls trim, which evicts
 * from the old end and deletes cached files. write emits entries least recently used first and
 * read re-inserts them in that order, so recency survives a save and a load. The static directory
 * is shared by all maps and has to be set before any path is built.
 */
package com.ElraRia;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem for each track URL, at most capacity of them. When a new URL would
 * go over it, the least recently used entry is dropped, and its cached file is deleted and reported
 * to deleteListener. Every status change is reported to statusListener. The methods are
 * synchronized, because the screens' sync pass and the saver use the map off the main thread.
 */
public class AudioCacheMap {
    /**
     * Stands for no cache yet. AudioCacheService replaces it with a real map in onCreate.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder the tracks are downloaded into, the app's cache folder. AudioCacheService sets
     * it in onCreate.
     */
    static String directory = "";

    interface DeleteListener {
        void onDeleted(String from_uri, String path, boolean succeeded);
    }

    DeleteListener deleteListener;
    PlaylistLoader.StatusListener statusListener;

    private final int capacity;
    // Access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the missing entry and then trims. The new entry sits at the recent end, so older
     * entries are dropped before it.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // Stops once the size is back at capacity; for example, with capacity 2 and entries A, B,
        // C, only A is removed. A file is deleted only when its entry is marked cached and the
        // file exists. Only then is the listener told, along with whether the delete worked.
        while (items.size() > capacity && entries.hasNext()) {
            Map.Entry<String, CacheItem> eldest = entries.next();
            entries.remove();
            File file = new File(directory, eldest.getValue().fileName);
            if (eldest.getValue().cached && file.isFile()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
            }
        }
    }

    /**
     * The entries of other are added, replacing this map's entries for the same URLs.
     */
    void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock and then added under this map's lock, so the two
        // locks are never held together. The copies also keep the two maps from sharing CacheItem
        // objects.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            // putAll counts as access, so the merged entries become the most recent, and trim may
            // then evict this map's own older entries.
            items.putAll(entries);
            trim();
        }
    }

    /**
     * True when the map holds an entry for url, whatever its state.
     */
    synchronized boolean isDownloaded(String url) {
        // containsKey does not count as access, so this check leaves the recency order alone.
        return items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        // get counts as access, so even a query like this makes url the most recently used.
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /**
     * The full path of the entry's file. A key with no entry is taken as a file name in the cache
     * folder, so getPath(item.fileName) gives the same path as getPath(url).
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(directory, item != null ? item.fileName : key).getPath();
    }

    synchronized void setPath(String url, String path) {
        // Only the name is kept, and the folder comes back from directory when the path is
        // rebuilt; for example, "/x/y/t.mp3" stores "t.mp3".
        itemFor(url).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder for url's download: the hash of the URL, then its last path
     * segment. Example: "http://host/a.mp3" gives "<folder>/3b2c1a0f_a.mp3".
     */
    String getTempPath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        // A URL with no path segment gets the hash alone, without the underscore.
        String name = Integer.toHexString(url.hashCode()) + (segment != null ? "_" + segment : "");
        return new File(directory, name).getPath();
    }

    String getDirectory() {
        return directory;
    }

    synchronized String getName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The listener is called while this map's lock is held.
     */
    synchronized void setStatus(String url, CacheItem.CacheState status) {
        itemFor(url).state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    synchronized void setPositionAndStatus(String url, int position, CacheItem.CacheState status) {
        itemFor(url).position = position;
        setStatus(url, status);
    }

    synchronized void setPosition(String url, int position) {
        itemFor(url).position = position;
    }

    synchronized void setCached(String url, boolean cached) {
        itemFor(url).cached = cached;
    }

    /**
     * Writes the entries, least recently used first, as a JSON array.
     */
    synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray json = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("position", item.position));
        }
        // UTF-8 here matches the decoding in read.
        out.write(json.toString().getBytes("UTF-8"));
    }

    static AudioCacheMap read(InputStream in, int capacity) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is read into memory before parsing, because JSONArray parses a complete
        // string.
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        JSONArray json = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            // Entries go through itemFor, so the file's order becomes the recency order. A file
            // with more entries than capacity loses its first entries to trim, and their cached
            // files are deleted with no delete listener set yet.
            CacheItem item = cache.itemFor(entry.getString("uri"));
            // valueOf throws IllegalArgumentException for an unknown state name, and a missing key
            // throws JSONException; either one aborts the whole read.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.cached = entry.getBoolean("cached");
            item.position = entry.getInt("position");
        }
        return cache;
    }
}
