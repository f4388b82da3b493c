/*
 * Immutable holder for one status reading, filled by the status page parser in page order; a
 * shared all-zero instance with an empty title stands for no reading.
 */
package com.mivorio.dev547329.app554478;

/**
 * A live stream's status as its server reports it: listener counts, whether the stream is on the
 * air, its bitrate and the song now playing.
 */
public class ItemResult {

    // The "no result" value; callers compare with it by reference
    private static final ItemResult NONE = new ItemResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online; // nonzero when the stream is on the air
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    // The arguments come in the order of the status page's values.
    ItemResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getSongTitle() never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ItemResult none() {
        // Always the same object, so == tells no result apart from a real reading, even one of all
        // zeros with no title.
        return NONE;
    }

    /** The song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
