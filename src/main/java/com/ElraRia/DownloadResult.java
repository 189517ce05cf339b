/*
 * Immutable holder for one parsed status reply: Downloader builds it from the seven values of the
 * page, and empty() returns one shared instance whose numbers are all zero and whose title is
 * empty.
 */
package com.ElraRia;

/**
 * A live stream's status as its Shoutcast server reports it on its status page (7.html):
 * current listeners, stream status (0 offline, else online), peak, maximum and unique listeners,
 * bitrate and the song now playing.
 */
public final class DownloadResult {

    /**
     * A single instance, so empty() never allocates; its status of 0 reads as offline.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private and read through getSongTitle(), unlike the numeric fields.
     */
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for no status at all; the screens compare against it.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
