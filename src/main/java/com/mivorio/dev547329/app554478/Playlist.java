/*
 * A mutable play queue, built by PlaylistExpander from resource arrays or restored from JSON by
 * PlaylistLoader; both fill items, currentIndex and the string maps directly. Navigation never
 * reorders items: next() and previous() find the current index in playOrder(), which is the
 * identity order or the cached shuffledOrder, and step one place in it. currentIndex stays -1 or a
 * valid index throughout. The shared Random is made lazily the first time a shuffle needs it.
 * Expander and loader keep a volatile state, so another thread can cancel them between steps.
 */
package com.mivorio.dev547329.app554478;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its shuffle and repeat modes and the state of
 * its playback. Indexes are positions in the list as built; with shuffle on, only the order in
 * which next() and previous() move through them changes.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Only one expand mode exists; an expander that sets it stores its name in the playlist's
     * settings.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is the user's previous/next: it always moves, wrapping at both ends. AUTOMATIC is the
     * move at the end of a track and follows repeatMode.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    // asset tracks live in this folder of the app's assets
    static final String DEFAULT_FOLDER = "audio";

    // keys of the values an expander keeps in settings and metadata
    private static final String SETTING_EXPAND_MODE = "expandMode";
    private static final String METADATA_PARENT_CLASS = "parentClass";

    /**
     * Shared by every playlist and made by initialize(); shuffle() calls initialize() first, so it
     * is never null there.
     */
    private static Random random;

    public String id;
    public String name;
    /**
     * DEFAULT_FOLDER for playlists built here; a loaded playlist takes whatever folder value its
     * file holds.
     */
    public String folder = DEFAULT_FOLDER;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Starts Stopped; nothing in this class changes it, and the saved file leaves it out, so a
     * loaded playlist is always Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Insertion-ordered maps, so copied entries keep the order in which they were added.
     */
    public Map<String, String> settings = new LinkedHashMap<>();
    public Map<String, String> metadata = new LinkedHashMap<>();
    public Map<String, String> options = new LinkedHashMap<>();
    public Map<String, String> extras = new LinkedHashMap<>();

    /**
     * In this file only the nested expander and loader add tracks, before the playlist is handed
     * out; nothing here removes them.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 for no current track or a valid index into items; every setter here keeps that
     * rule.
     */
    private int currentIndex = -1;
    // the shuffled play order (list indexes), made by shuffle()
    private int[] shuffledOrder;

    /**
     * Package-private: in this file only the expander and loader create playlists.
     */
    Playlist() {
    }

    // Makes sure the random source for shuffling exists
    public static synchronized void initialize() {
        // The check runs under the class lock, so two threads calling at once still make one
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    // True when both arrays exist and hold one type for each track file
    public static boolean numberOfTracksMatchesNumberOfTypes(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        try {
            // Compares lengths only; a missing array under either id gives false instead of an
            // exception.
            return res.getStringArray(typesArrayId).length == res.getStringArray(filesArrayId).length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // null for an index outside the list
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An index outside the list leaves no current track (-1)
    public void setCurrentIndex(int index) {
        // For example, 5 in a three-track list, or -7, becomes -1 rather than being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // Rejects -1 first, so asking about -1 gives false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    // The audio cache keeps a track under its uri
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so later duplicates are never found here.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // Moves to the track before the current one in play order, wrapping to the last
    public void previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // Position 0, or -1 with no current track, wraps to the last place in the order:
        // sequential with three tracks, current 0 goes to 2; in shuffled order [2,0,1], current 0
        // sits at position 1 and goes to track 2.
        currentIndex = order[position <= 0 ? n - 1 : position - 1];
    }

    /**
     * Moves to the track after the current one in play order; with no current track, to the
     * first. An AUTOMATIC move stays on the track with ONE_TRACK, wraps with ALL_TRACKS and leaves
     * no current track (-1) past the end with OFF.
     */
    public void next(AdvanceMode mode) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // ONE_TRACK holds only while a track is current; with -1 the move goes on and picks the
        // first track in play order.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int[] order = playOrder();
        // positionOf gives -1 when no track is current, so the next position is 0, the first in
        // play order.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= n) {
            // Past the end, e.g. sequential with three tracks and current 2 gives position 3: an
            // AUTOMATIC move with OFF ends at -1, while ALL_TRACKS or a MANUAL move wraps to track
            // 0.
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    // Makes a new random play order that starts with the current track
    public void shuffle() {
        initialize();
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each place i swaps with a random place from 0 to i, since nextInt(i + 1)
        // excludes its bound, so every order is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is swapped to the front so play goes on from it: [2,0,1] with current
        // 1 becomes [1,0,2]. With no current track, positionOf gives -1 and the order stays as
        // drawn.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffledOrder = order;
    }

    // The same list: the same id and the same tracks in the same order
    public boolean isSameAs(Playlist other) {
        // Two null ids count as equal; tracks are compared by uri alone, in order, and titles and
        // other fields are ignored.
        if (other == null || !TextUtils.equals(id, other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    // The same list standing at the same track
    public boolean matches(Playlist other) {
        return isSameAs(other) && currentIndex == other.currentIndex;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    // The order next() and previous() follow, as list indexes
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for a different number of tracks, is drawn again, so
            // switching to SHUFFLE needs no explicit shuffle() call.
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            // The cached array itself is returned, so callers must only read it.
            return shuffledOrder;
        }
        // Sequential order is the identity 0, 1, ..., n-1, built anew on each call.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // The type array's names are "asset", "remote" and "stream"; a track without one is guessed from its uri
    private static AudioItem.Type typeOf(String typeName, String uri) {
        if (typeName == null) {
            return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))
                    ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
        }
        // Enum.valueOf throws IllegalArgumentException for a name that is not a type, e.g. an
        // empty string; expand() and load() turn that into a failed result. Locale.US keeps the
        // upper-casing the same in every device locale.
        return AudioItem.Type.valueOf(typeName.trim().toUpperCase(Locale.US));
    }

    private static String[] readArray(Resources res, int arrayId) {
        try {
            return res.getStringArray(arrayId);
        } catch (Resources.NotFoundException e) {
            // A missing array reads as empty: no files means no tracks, and missing titles or
            // descriptions fall back for each track.
            return new String[0];
        }
    }

    /**
     * Builds a playlist from the four parallel arrays: track files, titles, descriptions and types.
     * A screen uses it straight from resources (addTrackDetailsFromResources, then create()); the
     * playlist manager runs expand() on its worker thread, where it can be cancelled.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String internalKey;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String parentClass;
        public Map<String, String> settings;
        public Map<String, String> metadata;
        public Map<String, String> options;
        public Map<String, String> extras;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so that a cancel() from another thread is seen by the loop in expand().
         */
        private volatile State state = State.PENDING;

        // A screen's expander; the list is named after the screen's title
        public PlaylistExpander(Context context) {
            // Any other context leaves name null.
            if (context instanceof Activity) {
                CharSequence title = ((Activity) context).getTitle();
                name = title != null ? title.toString() : null;
            }
        }

        public PlaylistExpander(String id, String name) {
            this.internalKey = id;
            this.name = name;
        }

        public PlaylistExpander addTrackDetailsFromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = readArray(res, files);
            String[] titleArray = readArray(res, titles);
            String[] descriptionArray = readArray(res, descriptions);
            String[] typeArray = readArray(res, types);
            // The files array sets the count; shorter titles, descriptions or types arrays only
            // affect the tracks past their end, which take the defaults from track().
            for (int i = 0; i < fileArray.length; i++) {
                // Appends to the tracks already collected, so a second call adds its set after the
                // first.
                tracks.add(track(i, fileArray, titleArray, descriptionArray, typeArray));
            }
            return this;
        }

        // The playlist of the tracks added so far
        public Playlist create() {
            // The tracks are copied into the playlist's own list, so tracks added later do not
            // change it.
            return newPlaylist(tracks);
        }

        /**
         * Turns the arrays into tracks. A cancel stops it between tracks; then, or when a type
         * name is unknown, the expansion builds no playlist.
         */
        public Expansion expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the run starts yields an Expansion whose build() returns null.
            if (state == State.CANCELLED) {
                return new Expansion(this, null);
            }
            state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel takes effect at the next track and
                    // drops those already expanded.
                    if (state == State.CANCELLED) {
                        return new Expansion(this, null);
                    }
                    expanded.add(track(i, files, titles, descriptions, types));
                }
            } catch (IllegalArgumentException e) {
                // An unknown type name fails the whole expansion rather than skipping that track.
                expanded = null;
            }
            // A cancel that came in after the last check keeps CANCELLED in place.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return new Expansion(this, expanded);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // Takes effect at the next track check of a running expand(), or makes a later
            // expand() return at once.
            state = State.CANCELLED;
        }

        // Track i of the arrays; a missing title is the file, a missing description is empty
        private static AudioItem track(int i, String[] files, String[] titles, String[] descriptions, String[] types) {
            String uri = files[i];
            // With files [a, b] and titles [A], track 1 gets title b, an empty description and a
            // type guessed from b.
            String title = titles != null && i < titles.length ? titles[i] : uri;
            String description = descriptions != null && i < descriptions.length ? descriptions[i] : "";
            String typeName = types != null && i < types.length ? types[i] : null;
            return new AudioItem(uri, title, description, typeOf(typeName, uri));
        }

        private Playlist newPlaylist(List<AudioItem> items) {
            Playlist playlist = new Playlist();
            // A fresh playlist on every call; the AudioItem objects are shared with the source
            // list, not copied.
            playlist.id = internalKey;
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // putAll copies entries into the playlist's own maps, so later changes to the
            // expander's maps do not reach it.
            if (settings != null) {
                playlist.settings.putAll(settings);
            }
            if (metadata != null) {
                playlist.metadata.putAll(metadata);
            }
            if (options != null) {
                playlist.options.putAll(options);
            }
            if (extras != null) {
                playlist.extras.putAll(extras);
            }
            // Written after the copied maps, so these two fields win over entries of the same name
            // already in settings or metadata.
            if (expandMode != null) {
                playlist.settings.put(SETTING_EXPAND_MODE, expandMode.name());
            }
            if (parentClass != null) {
                playlist.metadata.put(METADATA_PARENT_CLASS, parentClass);
            }
            playlist.items.addAll(items);
            // A non-empty list starts at its first track; with shuffle on, the shuffled order is
            // drawn on the first move.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        // The outcome of expand()
        public static final class Expansion {

            private final PlaylistExpander expander;
            private final List<AudioItem> tracks;

            Expansion(PlaylistExpander expander, List<AudioItem> tracks) {
                this.expander = expander;
                this.tracks = tracks;
            }

            // null when the expansion was cancelled or failed
            public Playlist build() {
                // Each call builds a new, separate playlist from the same tracks.
                return tracks != null ? expander.newPlaylist(tracks) : null;
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and loads it back. The file holds
     * the time it was saved, so a loader can tell how old it is.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_ID = "id";
        private static final String KEY_NAME = "name";
        private static final String KEY_FOLDER = "folder";
        private static final String KEY_CURRENT_INDEX = "currentIndex";
        private static final String KEY_REPEAT_MODE = "repeatMode";
        private static final String KEY_SHUFFLE_MODE = "shuffleMode";
        private static final String KEY_SETTINGS = "settings";
        private static final String KEY_METADATA = "metadata";
        private static final String KEY_OPTIONS = "options";
        private static final String KEY_EXTRAS = "extras";
        private static final String KEY_TRACKS = "tracks";
        private static final String KEY_URI = "uri";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_TYPE = "type";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_YEAR = "year";

        // Written from other threads to cancel a load
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file was saved, in milliseconds since the epoch
        public long timestamp;

        /**
         * The playlist to save, or the one a load produced; a load replaces it only when both the
         * playlist and the timestamp were read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, an unreadable one an
         * IOException. A cancel before the file is parsed leaves nothing loaded.
         */
        public void load(Context context, String file) throws IOException {
            // Set from any state, so a loader can run again; a cancel made before this call is
            // overwritten.
            state = LoaderState.RUNNING;
            try {
                String text;
                // openFileInput reads from the app's private files folder, the same one save()
                // writes to through getFilesDir().
                try (Reader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8))) {
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, count);
                    }
                    text = builder.toString();
                }
                // Checked once, after the whole file is read; a cancel during parsing does not
                // stop the load.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                // Read after the tracks, so a file without a timestamp fails the whole load with
                // JSONException and leaves playlist as it was.
                timestamp = json.getLong(KEY_TIMESTAMP);
                playlist = loaded;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot read playlist " + file, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        // Writes the playlist with the current time, through a temporary file so a failed write keeps the old one
        public void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The same value goes into the file and into timestamp, so the two agree after a
                // save.
                long now = System.currentTimeMillis();
                String text = toJson(playlist, now).toString();
                File target = new File(context.getFilesDir(), file);
                File temporary = new File(context.getFilesDir(), file + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
                // The target is replaced only after the temporary file has been fully written and
                // closed.
                if (!temporary.renameTo(target)) {
                    temporary.delete();
                    throw new IOException("Cannot write playlist " + file);
                }
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + file, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        // The loaded playlist, or null when nothing was loaded
        public Playlist createPlaylist(Context context) {
            // A loader made with a playlist but never run, or one that was cancelled or failed,
            // returns null.
            return state == LoaderState.DONE ? playlist : null;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // a cancel that came in meanwhile stays
        private void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key put with a null value, so null fields are left out of the file
            // and text() reads them back as null.
            json.put(KEY_TIMESTAMP, timestamp);
            json.put(KEY_ID, playlist.id);
            json.put(KEY_NAME, playlist.name);
            json.put(KEY_FOLDER, playlist.folder);
            json.put(KEY_CURRENT_INDEX, playlist.currentIndex);
            // Enums are stored by name() and read with valueOf, so renaming a RepeatMode or
            // ShuffleMode constant makes files holding the old name fail to load.
            json.put(KEY_REPEAT_MODE, playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put(KEY_SHUFFLE_MODE, playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put(KEY_SETTINGS, toJson(playlist.settings));
            json.put(KEY_METADATA, toJson(playlist.metadata));
            json.put(KEY_OPTIONS, toJson(playlist.options));
            json.put(KEY_EXTRAS, toJson(playlist.extras));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put(KEY_URI, item.uri);
                track.put(KEY_TITLE, item.title);
                track.put(KEY_DESCRIPTION, item.description);
                // Lower case matches the resource names; typeOf upper-cases it again on load.
                track.put(KEY_TYPE, item.type != null ? item.type.name().toLowerCase(Locale.US) : null);
                track.put(KEY_ALBUM, item.album);
                track.put(KEY_ARTIST, item.artist);
                track.put(KEY_YEAR, item.year);
                tracks.put(track);
            }
            json.put(KEY_TRACKS, tracks);
            return json;
        }

        private static JSONObject toJson(Map<String, String> map) throws JSONException {
            JSONObject json = new JSONObject();
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, KEY_ID);
            playlist.name = text(json, KEY_NAME);
            playlist.folder = text(json, KEY_FOLDER);
            String repeat = text(json, KEY_REPEAT_MODE);
            if (repeat != null) {
                playlist.repeatMode = RepeatMode.valueOf(repeat);
            }
            String shuffle = text(json, KEY_SHUFFLE_MODE);
            if (shuffle != null) {
                playlist.shuffleMode = ShuffleMode.valueOf(shuffle);
            }
            readMap(json.optJSONObject(KEY_SETTINGS), playlist.settings);
            readMap(json.optJSONObject(KEY_METADATA), playlist.metadata);
            readMap(json.optJSONObject(KEY_OPTIONS), playlist.options);
            readMap(json.optJSONObject(KEY_EXTRAS), playlist.extras);
            // getJSONArray throws when the tracks key is missing, so such a file fails; the maps
            // above are optional.
            JSONArray tracks = json.getJSONArray(KEY_TRACKS);
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String uri = text(track, KEY_URI);
                // A track saved without a type gets one guessed from its uri.
                AudioItem item = new AudioItem(uri, text(track, KEY_TITLE), text(track, KEY_DESCRIPTION),
                        typeOf(text(track, KEY_TYPE), uri));
                item.album = text(track, KEY_ALBUM);
                item.artist = text(track, KEY_ARTIST);
                item.year = text(track, KEY_YEAR);
                playlist.items.add(item);
            }
            // Set after the tracks are in, so setCurrentIndex checks it against the restored list;
            // a missing or out-of-range value gives -1.
            playlist.setCurrentIndex(json.optInt(KEY_CURRENT_INDEX, -1));
            return playlist;
        }

        private static void readMap(JSONObject json, Map<String, String> map) throws JSONException {
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns a number or boolean value into its text, so every map value
                    // comes back as a String or null.
                    map.put(key, text(json, key));
                }
            }
        }

        // null for a missing or null value
        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
