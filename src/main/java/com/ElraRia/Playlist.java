/*
 * Holds a section's tracks, the current track and a play order, and moves through them by the
 * shuffle and repeat modes. PlaylistExpander builds a playlist from four parallel string arrays
 * and fetches any podcast feed entry as RSS, adding its episodes. PlaylistLoader writes a playlist
 * to a private file as a time header plus JSON, and reads it back in two calls: first the header,
 * then the body. Both helpers carry a volatile state that another thread can set to CANCELLED to
 * stop work under way. Items and the order array must stay the same length, which add() and
 * fromJson keep.
 */
package com.ElraRia;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A section's list of tracks with its current track, its play order and its shuffle and repeat
 * modes. Built by PlaylistExpander from the section's arrays, kept in a private file by
 * PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String language;
    public String copyright;
    /** Asset folder of the section's asset tracks; null or "" for the assets' root. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Grows only through add() or fromJson; nothing removes items, so an index stays valid once
     * given.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order while shuffled: the item indexes in the order they play. */
    private int[] order = new int[0];
    /**
     * Set freely through setCurrentIndex with no range check; readers guard with isValidIndex.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when an entry of the section's arrays is a podcast feed, which the playlist manager
     * has to fetch and expand into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Entries are paired by position, up to the shorter of the two arrays.
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An empty file entry marked PODCAST has no feed to fetch and does not count.
            if (trackType(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType trackType(String name) {
        // Trimming and upper-casing in Locale.US let " podcast" match PODCAST whatever the device
        // locale; a name that is no TrackType throws IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    private void add(AudioItem item) {
        items.add(item);
        // Copies order into an array one longer and appends the new item's index, so unshuffled
        // order stays the identity: after three adds it is [0, 1, 2].
        int[] longer = new int[order.length + 1];
        System.arraycopy(order, 0, longer, 0, order.length);
        longer[order.length] = items.size() - 1;
        order = longer;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item whose matches accepts the argument wins; duplicates after it are
            // never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 while no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random play order, starting from the current track when there is one. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // Removes by value, not by position, because of Integer.valueOf; then the current
            // track is put first so the new order starts from it. Example with 4 items and current
            // 2: shuffled [3, 0, 2, 1] becomes [3, 0, 1], then [2, 3, 0, 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // Writes into the existing array, which has one slot per item because add() grows both
        // together.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** True when both play their tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order arrays even when shuffle mode is off.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /** Item index to its place in the play order, and back. */
    private int playPosition(int index) {
        // Under SEQUENTIAL the play position is the item index itself; -1 comes back only when the
        // index is not in order.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // Inverse of playPosition: under SHUFFLE a position is looked up in order, otherwise
        // returned unchanged.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order and returns it. A track that ends under ONE_TRACK
     * plays again; past the last track the list starts over under ALL_TRACKS, otherwise it stays
     * where it is and null is returned.
     */
    public AudioItem next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        // Repeating one track applies only when a track ends by itself; a manual skip under
        // ONE_TRACK still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // With no current track, play starts at position 0. Example with 3 shuffled items ordered
        // [2, 0, 1] and current 0: position 1 + 1 = 2, and indexAt(2) makes item 1 current.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // From the last position (current 1 in the example, position 3 ≥ 3) OFF and ONE_TRACK
            // return null and leave the current track, while ALL_TRACKS wraps to position 0, item
            // 2.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Moves to the track before the current one in play order and returns it. Before the first
     * track the list wraps to its last under ALL_TRACKS, otherwise it stays on the first.
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // With no current track, previous() lands on the first position rather than the last.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) - 1 : 0;
        if (position < 0) {
            // Stepping back from position 0 gives the last position, size − 1 (2 for 3 items),
            // under ALL_TRACKS; otherwise it stays on position 0 and returns that track again.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /** True when other is the same section's playlist, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id is never the same as another, not even one that also lacks an
        // id.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other is this playlist with the same tracks in the same places. */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        // Only tracks are compared below; the order, current index and modes may differ.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a section's four arrays. Entries of type PODCAST are fetched when
     * the playlist is built and their episodes added as remote tracks.
     */
    public static class PlaylistExpander {
        /**
         * These settings are copied onto the playlist in build().
         */
        public String id;
        public String title;
        public String description;
        public String language;
        public String author;
        public String copyright;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Default to empty, so build() without expand gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile because cancel() writes it from another thread while build() polls it between
         * steps.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection of the feed being read, kept so cancel() can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context owner) {
            this.ownerClassName = owner.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            // The four arrays must be parallel: build() indexes titles, descriptions and track
            // types by each file's position.
            return expand(context.getResources().getStringArray(filesResId),
                context.getResources().getStringArray(titlesResId),
                context.getResources().getStringArray(descriptionsResId),
                context.getResources().getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Holds the caller's arrays themselves; nothing is read until build().
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The playlist, or null when a feed could not be fetched or read, or when cancelled.
         * Fetches over the network when an entry is a podcast feed, so it is called off the main
         * thread then.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // RUNNING lets isRunning report a build under way; DONE, FAILED or a return of null
            // end it.
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.language = language;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // An unknown type name throws IllegalArgumentException out of build() and leaves
                // the state RUNNING.
                AudioItem.TrackType type = trackType(trackTypes[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        addFeed(playlist, files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // After cancel() the disconnect surfaces here as an exception; the check
                        // keeps that from being logged or recorded as FAILED, so the state stays
                        // CANCELLED.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        // A failing feed drops the whole playlist, including tracks already added.
                        return null;
                    } catch (RuntimeException e) {
                        // cancel() disconnects from another thread, which the connection may
                        // report as a runtime exception while it is still connecting.
                        if (!isCancelled()) {
                            throw e;
                        }
                        return null;
                    }
                } else {
                    // Any type other than PODCAST is taken as one track, with its title and
                    // description from the arrays.
                    playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Shuffled only once every track is in; currentIndex is still -1, so no track is
            // pinned first.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /** Adds the feed's episodes; the feed's own details fill those the playlist lacks. */
        private void addFeed(Playlist playlist, String feedUrl)
            throws IOException, XmlPullParserException {
            // Stored before reading so a concurrent cancel() can break a blocking read.
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName() returns prefixed names such as
                // "itunes:summary" as written, which the tag checks below compare against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser work out the feed's encoding itself.
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                String itemAuthor = null;
                int event = parser.getEventType();
                // A cancel mid-feed leaves the loop quietly; build() then sees the cancelled state
                // and returns null.
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    // Text and other events have no name, so the tag checks below simply fail for
                    // them.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                            // A new item resets the author, so one item's author never passes to
                            // the next.
                            itemAuthor = null;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // Outside an item only the first title counts as the channel's; later
                            // titles outside items are read and dropped.
                            String text = parser.nextText();
                            if (episode != null) {
                                episode.title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(tag) || "itunes:summary".equals(tag)) {
                            String text = parser.nextText();
                            if (episode != null) {
                                // Whichever of description or itunes:summary comes first inside an
                                // item is kept.
                                if (episode.description == null) {
                                    episode.description = text;
                                }
                            } else if (playlist.description == null) {
                                // The channel's description fills the playlist's only when the
                                // expander gave none.
                                playlist.description = text;
                            }
                        } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                            String text = parser.nextText();
                            if (episode != null) {
                                // Held aside until the item's end tag, because the fallback to the
                                // channel author is decided there.
                                itemAuthor = text;
                            } else if (playlist.author == null) {
                                playlist.author = text;
                            }
                        } else if ("pubDate".equals(tag) && episode != null) {
                            // Keeps the first run of exactly four digits standing alone, so
                            // two-digit day and time groups in the date text are passed over.
                            Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                            if (year.find()) {
                                episode.year = year.group();
                            }
                        } else if ("language".equals(tag) && episode == null
                            && playlist.language == null) {
                            playlist.language = parser.nextText();
                        } else if ("copyright".equals(tag) && episode == null
                            && playlist.copyright == null) {
                            playlist.copyright = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure has nothing to play.
                        if (episode.uri != null) {
                            // An item with no author of its own takes the playlist's author,
                            // whether it came from the expander or from the channel.
                            episode.artist = itemAuthor != null ? itemAuthor : playlist.author;
                            episode.album = channelTitle;
                            playlist.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
                // The feed's title names the playlist only when none was given; with several feeds
                // the first one to supply a title wins.
                if (playlist.title == null) {
                    playlist.title = channelTitle;
                }
            } finally {
                // Runs on success, failure and cancel alike, so each feed's connection is always
                // released.
                connection.disconnect();
            }
        }

        /** Stops a build under way; build() then returns null. */
        public void cancel() {
            // The state is set before the disconnect, so build()'s exception handlers already see
            // the cancel when the broken read throws.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Copied once because the field may change to the next feed's connection between the
            // check and the call.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Keeps a playlist in a private file: a header line with the time it was saved, then the
     * playlist. load() reads the header, so the caller can judge the playlist's age before
     * getPlaylist() reads the rest. Setting state to CANCELLED stops a read.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the read loops.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Used only by save(); loading builds a new playlist in fromJson.
         */
        private final Playlist playlist;
        /**
         * Opened by load() and closed by getPlaylist(), so the two are called in that order, once
         * each.
         */
        private BufferedReader reader;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's header into timestamp. A missing file throws FileNotFoundException; a
         * header that is no time leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts opens nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8));
                // String.valueOf turns the null from an empty file into "null", which fails to
                // parse and fails the load instead of throwing a NullPointerException.
                timestamp = Long.parseLong(String.valueOf(reader.readLine()).trim());
            } catch (NumberFormatException e) {
                // A header that is no time fails the load without an exception.
                reader.close();
                state = LoaderState.FAILED;
            } finally {
                // Sets DONE only if nothing else changed the state during the call.
                finish();
            }
        }

        /** Running only while a call reads or writes; cancelled and failed stay. */
        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** Reads the playlist after load(); null when cancelled. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Cancelled before load() opened a file, there is nothing to read or close.
            if (reader == null && isCancelled()) {
                return null;
            }
            // A cancel that came in after load() is not overwritten, so the loop below still
            // stops.
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            try {
                StringBuilder text = new StringBuilder();
                String line;
                // Reads everything after the header line, which load() has already consumed.
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(line).append('\n');
                }
                return fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                // Malformed JSON, or a missing required member, becomes FAILED and an IOException
                // for the caller.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                // Closes the reader on every path, so a second call on the same loader finds it
                // closed.
                reader.close();
                finish();
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The header and the JSON are joined by one newline; JSONObject.toString() writes
                // no line breaks, so the JSON is a single line.
                String text = System.currentTimeMillis() + "\n" + toJson(playlist).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                finish();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so null fields are simply absent
            // from the file; string() reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("language", playlist.language);
            json.put("copyright", playlist.copyright);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The current index and the order are saved as they are, so a reloaded playlist
            // resumes the same track and shuffle.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist(string(json, "id"), string(json, "title"));
            result.description = string(json, "description");
            result.author = string(json, "author");
            result.language = string(json, "language");
            result.copyright = string(json, "copyright");
            result.folder = string(json, "folder");
            result.ownerClassName = string(json, "ownerClassName");
            String source = string(json, "source");
            // A stored name that is no longer an enum constant throws IllegalArgumentException
            // rather than JSONException.
            result.source = source != null ? PlaylistSource.valueOf(source) : null;
            // Both modes are required: a missing member throws JSONException, which getPlaylist
            // turns into an IOException.
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // A cancel midway returns null instead of a partial playlist.
                if (isCancelled()) {
                    return null;
                }
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                    string(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                // Items are added directly rather than through add(), because the saved order
                // below replaces the identity order add() would build.
                result.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            result.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                result.order[i] = order.getInt(i);
            }
            result.currentIndex = json.getInt("currentIndex");
            return result;
        }

        /** A string member, or null when it was saved as null. */
        private static String string(JSONObject json, String name) {
            // isNull is true both for a missing key and for a JSON null, which covers the keys
            // that save() left out.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
