/*
 * Keeps the audio cache's entries in first-set order under the object's own lock, so the main
 * thread and background work can read and set them together. Readers go through getItem, which
 * hands back a fresh blank entry for an unknown name and so adds nothing. Every setter goes
 * through put, which creates the entry on first use. State changes reach one listener after the
 * lock is released, and the whole map is flattened into a parcel and rebuilt from one in the same
 * field order.
 */
package com.mivorio.dev547329.app554478;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by name. It travels whole, as a parcel, between AudioCacheService and
 * the services that load and save it. Setting a value of a name it does not hold adds that item.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    // A placeholder for no cache at all
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps entries in the order they were first set, and writeToParcel and
     * CREATOR keep that order across a round trip.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not written to the parcel, so a map rebuilt by CREATOR has no listener until setListener is
     * called.
     */
    private transient CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored entry, or stores and returns a blank one for a new name, so a name set
     * twice still maps to a single entry.
     */
    private synchronized CacheItem put(String name) {
        CacheItem item = items.get(name);
        if (item == null) {
            item = new CacheItem();
            items.put(name, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String name) {
        CacheItem item = items.get(name);
        // The blank entry is not stored, so changing its fields leaves the map as it was.
        return item != null ? item : CacheItem.empty();
    }

    // Android points java.io.tmpdir at the app's own cache folder
    @Override
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public synchronized boolean hasItem(String name) {
        return items.containsKey(name);
    }

    @Override
    public synchronized boolean isCached(String name) {
        return getItem(name).isDownloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String name) {
        return getItem(name).state;
    }

    @Override
    public synchronized String getPath(String name) {
        return getItem(name).path;
    }

    @Override
    public String getLocalName(String name) {
        // An unknown name has path "", and new File("").getName() is "", so the result is then
        // empty as well.
        return new File(getPath(name)).getName();
    }

    // A random file name that keeps the extension of the item's own name
    @Override
    public String generatePath(String name) {
        String last = Uri.parse(name).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? last.substring(dot) : "";
        return new File(getCachePath(), UUID.randomUUID() + extension).getPath();
    }

    @Override
    public void setProgressStatus(String name, int progress, CacheItem.CacheState status) {
        // The progress is stored even when the state does not change; only a state change reaches
        // the listener.
        put(name).progress = progress;
        setStatus(name, status);
    }

    // The listener hears of a change of state only
    @Override
    public void setStatus(String name, CacheItem.CacheState status) {
        CacheStatusListener l;
        synchronized (this) {
            CacheItem item = put(name);
            if (item.state == status) {
                return;
            }
            item.state = status;
            // The listener is read under the lock but called after the block ends, so its callback
            // does not run inside this lock.
            l = listener;
        }
        if (l != null) {
            l.onStatusChanged(name, status);
        }
    }

    @Override
    public synchronized void setPath(String name, String path) {
        put(name).path = path;
    }

    @Override
    public synchronized void setDownloaded(String name, boolean downloaded) {
        put(name).isDownloaded = downloaded;
    }

    @Override
    public synchronized void setProgress(String name, int progress) {
        put(name).progress = progress;
    }

    @Override
    public synchronized void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Layout: the count, then for each entry its name, path, progress, downloaded flag as 1 or
        // 0, and state name. CREATOR reads the same fields in the same order, so both must change
        // together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.isDownloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size; a count of 0 gives an empty map.
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.put(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.isDownloaded = source.readInt() != 0;
                // valueOf throws IllegalArgumentException for a state name that is not in
                // CacheState.
                item.state = CacheItem.CacheState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
