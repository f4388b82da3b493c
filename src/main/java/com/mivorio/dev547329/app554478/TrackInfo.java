/*
 * Holds one file's artist, album and year; read fills them from a MediaMetadataRetriever.
 */
package com.mivorio.dev547329.app554478;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file. A field is null when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * The year stays as the tag's raw text and is not parsed into a number.
     */
    public String year;

    // The tags of the retriever's data source, which must be set
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // RemoteCacheTask calls this only after setDataSource has succeeded on the same retriever.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
