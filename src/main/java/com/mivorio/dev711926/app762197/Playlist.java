package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes, and the player
 * state shown in the rows. Methods that touch the tracks or the index lock the instance, because
 * the screens, their worker tasks and the audio service share one playlist.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

    public enum PlaylistSource {AUTOMATIC}

    public String id, title, folder, creator, info, annotation, image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile because it is read and written without the instance lock.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Time of the first save (epoch ms), 0 if never saved; saving again keeps it, so the age of a
    // saved list is not reset by re-saving it.
    long timestamp;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 (no current track) or a valid index; setCurrentIndex, shuffle, next and previous
     * keep it so.
     */
    private int currentIndex = -1;

    // Application context, taken from the last Context any playlist code was given (the screens'
    // builders, the managers' loads); the expander made with (id, title) opens bundled lists
    // through it.
    private static volatile Context appContext;

    static void keepContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // The application context is preferred, so that this static field does not hold a
            // screen.
            appContext = app != null ? app : context;
        }
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes an index of the list, or -1 for none; other values are ignored. */
    public synchronized void setCurrentIndex(int index) {
        // With 3 tracks, 2 and -1 are taken, while 3 and -2 are ignored.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist (same id), whatever its tracks and their order. */
    public boolean matches(Playlist other) {
        // A playlist without an id only matches itself.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Reorders the tracks at random; the current track stays current at its new index. */
    public synchronized void shuffle() {
        // The current track is taken before the shuffle and looked up after it, so it stays
        // current.
        AudioItem current = getItem(currentIndex);
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public synchronized boolean isCurrentTrack(int index) {
        // -1 never counts as current.
        return index >= 0 && index == currentIndex;
    }

    public synchronized String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates the first match wins.
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUrl(String url) {
        // A null url finds nothing.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same tracks in the same order. */
    public boolean isSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        // Each list is copied under its own lock, one at a time, so two playlists are never locked
        // together; the comparison runs on the copies.
        List<AudioItem> theirs = other.copyItems();
        List<AudioItem> ours = copyItems();
        if (theirs.size() != ours.size()) {
            return false;
        }
        for (int i = 0; i < ours.size(); i++) {
            AudioItem a = ours.get(i);
            if (a != theirs.get(i) && !a.isSameAs(theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isIdenticalTo(Object other) {
        // Identity only; matches and isSameOrder are the looser tests.
        return this == other;
    }

    /**
     * Moves to the next track. ONE_TRACK repeats the track when it completed; past the end,
     * ALL_TRACKS starts again at 0 (in a new order when shuffling) and OFF stays put and returns
     * false. Returns true when the current index is on a track to play.
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual skip moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 tracks at index 2: ALL_TRACKS goes to 0, while OFF stays on 2 and returns false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The whole list is reshuffled, so the track just played may come first again.
                Collections.shuffle(items);
            }
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first, ALL_TRACKS goes to the last, else stays on 0. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // This branch is also taken from -1. It returns true even when the index stays on 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        return true;
    }

    /** Whether the track types name a list (.m3u/.pls) that must be expanded in the background. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        keepContext(context);
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // A type without a file is judged with a null url.
            if (typeOf(types[i], i < files.length ? files[i] : null) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist from another thread is compared; taking the class lock makes the
     * other thread's writes to the public fields visible here.
     */
    public static synchronized void sync() {
    }

    private synchronized List<AudioItem> copyItems() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(items);
    }

    /** The type a track-type value names; an unknown value goes by the url (http is remote). */
    static AudioItem.TrackType typeOf(String type, String url) {
        if (type != null) {
            try {
                // Case and spaces are ignored: " stream " gives STREAM.
                return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // fall through
            }
        }
        // Only a type value of "playlist" gives PLAYLIST; an untyped .m3u url counts as REMOTE or
        // FILE.
        return isHttp(url) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE;
    }

    static boolean isHttp(String url) {
        String u = url != null ? url.trim().toLowerCase(Locale.US) : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** The part of the id before the first '/', or "" when it has none. */
    static String folderOf(String id) {
        int slash = id != null ? id.indexOf('/') : -1;
        // "rock/top" gives "rock". A leading '/' (slash at 0) gives "" as well.
        return slash > 0 ? id.substring(0, slash) : "";
    }

    private static String at(String[] values, int i) {
        // A null or too-short array gives null.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a playlist from the track arrays, and also expands one: addTracks replaces each
     * "playlist" entry (.m3u or .pls, bundled under the folder or at an http address) by its
     * entries. cancel() may be called from another thread; addTracks then stops at the next entry.
     */
    public static class PlaylistBuilder {
        public String filename;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String creator, info, annotation, image;

        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel() and the state checks may run on another thread than addTracks.
         */
        private volatile boolean cancelled, started, running;
        // Set when a list could not be read; build() then gives null (ERROR_EXPANDING).
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
            keepContext(context);
        }

        public PlaylistBuilder(String id, String title) {
            this.filename = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel arrays as they are (lists are not resolved here). */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            keepContext(context);
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // files sets the count; extra titles, descriptions and types are ignored, and
                // missing ones are null.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i), files[i])));
            }
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set at the start, so isPending turns false as soon as addTracks begins.
            started = true;
            running = true;
            try {
                // Checked before each entry; the tracks added so far stay.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = typeOf(at(types, i), files[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    try {
                        addList(files[i]);
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot read playlist " + files[i], e);
                        // The loop goes on with the next entries, and build() reports the failure.
                        failed = true;
                    }
                }
            } finally {
                // Cleared even when an exception leaves the loop.
                running = false;
            }
            return this;
        }

        /** The playlist: id = filename, folder = the id's part before '/'. Null if a list failed. */
        public Playlist build() {
            // A cancelled build is not null: it holds the tracks read before the cancel.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = filename;
            playlist.title = title;
            playlist.folder = folderOf(filename);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // Copied, so tracks added later do not reach this playlist.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Only addTracks counts; fromResources leaves this true.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        private void addList(String file) throws IOException {
            String text;
            String base;
            if (isHttp(file)) {
                text = fetch(file.trim());
                // The list's full address; resolving an entry against it replaces the file name.
                base = file.trim();
            } else {
                Context context = appContext;
                // A builder made with (id, title) has no context of its own and relies on one kept
                // earlier.
                if (context == null) {
                    throw new IOException("No context to open " + file);
                }
                String folder = folderOf(filename);
                // Id "rock/top" and file "lists/a.m3u" open the asset "rock/lists/a.m3u"; the base
                // is "lists/", taken from the file alone.
                text = readAll(context.getAssets().open(folder.isEmpty() ? file : folder + "/" + file));
                int slash = file.lastIndexOf('/');
                base = slash >= 0 ? file.substring(0, slash + 1) : "";
            }
            String name = file.toLowerCase(Locale.US);
            // ".pls" anywhere in the name, or a "[playlist]" header, selects the PLS reader;
            // anything else is read as M3U.
            if (name.contains(".pls") || text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                addPls(text, base);
            } else {
                addM3u(text, base);
            }
        }

        // #EXTINF:<secs>,<title> names the next entry; -1 seconds marks a live stream.
        private void addM3u(String text, String base) {
            String entryTitle = null;
            boolean live = false;
            // Accepts \r\n, \n and \r line ends.
            for (String line : text.split("\r?\n|\r")) {
                if (cancelled) {
                    return;
                }
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String rest = line.substring(8);
                    int comma = rest.indexOf(',');
                    // "#EXTINF:-1,Radio One" gives secs "-1" (live) and the title "Radio One";
                    // "#EXTINF:123 a=b,Song" gives secs "123".
                    String secs = (comma >= 0 ? rest.substring(0, comma) : rest).trim().split("\\s+")[0];
                    live = secs.startsWith("-");
                    entryTitle = comma >= 0 ? rest.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    addEntry(line, entryTitle, live, base);
                    // A title and the live flag apply to the next entry only.
                    entryTitle = null;
                    live = false;
                }
            }
        }

        // FileN=, TitleN=, LengthN= (-1 = live stream), in the order of N.
        private void addPls(String text, String base) {
            // Sorted by number, so File2 comes before File10.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n|\r")) {
                // Split at the first '=', so a value may itself contain '='.
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                // "file12" gives "12". "NumberOfEntries" has no known prefix, and a bare "Title"
                // has no number, so both are skipped.
                String number = field < 0 ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                if (field < 0 || !number.matches("\\d+")) {
                    continue;
                }
                Integer n = Integer.valueOf(number);
                if (!entries.containsKey(n)) {
                    entries.put(n, new String[3]);
                }
                // A repeated key for the same N overwrites the earlier value.
                entries.get(n)[field] = value;
            }
            for (String[] entry : entries.values()) {
                if (cancelled) {
                    return;
                }
                // Entries with only a title or length are skipped.
                if (entry[0] != null && !entry[0].isEmpty()) {
                    addEntry(entry[0], entry[1], entry[2] != null && entry[2].startsWith("-"), base);
                }
            }
        }

        // An http(s) entry is remote (a stream when live); a relative one is taken from the
        // list's own place: a bundled file beside a bundled list, an address beside a remote one.
        private void addEntry(String entry, String entryTitle, boolean live, String base) {
            String url = entry;
            if (!isHttp(url) && isHttp(base)) {
                try {
                    url = new URL(new URL(base), entry).toString();
                } catch (IOException e) {
                    Log.w(TAG, "Bad entry " + entry, e);
                    return;
                }
            } else if (!isHttp(url) && !url.startsWith("/")) {
                // An absolute path is kept as it is; a relative one is put after the base.
                url = base + url;
            }
            // Only live http entries become STREAM; a local entry is FILE even when marked live.
            AudioItem.TrackType type = !isHttp(url) ? AudioItem.TrackType.FILE
                    : live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
            tracks.add(new AudioItem(url, entryTitle, null, type));
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // 15 s for the connect and for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8");
            // The byte-order mark is removed so that "#EXTINF", "[playlist]" or the JSON starts
            // the text; trim() would not remove it.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } finally {
            // The stream is closed even on failure; callers hand it over.
            in.close();
        }
    }

    /**
     * Saves a playlist as JSON in app-private storage and loads it back. The file keeps the
     * timestamp of the first save; load() stops when another thread sets state to CANCELLED.
     */
    public static class PlaylistFileHandler {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile because another thread sets CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFileHandler() {
        }

        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            keepContext(context);
            // If cancelled before the start, it returns without an exception or a state change.
            if (isCancelled()) {
                return;
            }
            finish(LoaderState.RUNNING);
            try {
                // openFileInput throws FileNotFoundException when the file does not exist.
                String text = readAll(context.openFileInput(filename));
                if (isCancelled()) {
                    // A cancel returns quietly and leaves the previous playlist in place.
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                // A file without "folder" gets the folder derived from the id.
                loaded.folder = json.optString("folder", folderOf(loaded.id));
                loaded.creator = json.optString("creator", null);
                loaded.info = json.optString("info", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.image = json.optString("image", null);
                // "timestamp", "tracks" and each "url" are required; if one is missing, the
                // JSONException below becomes an IOException.
                loaded.timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    String url = t.getString("url");
                    AudioItem item = new AudioItem(url, t.optString("title", null), t.optString("description", null),
                            typeOf(t.optString("type", null), url));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    loaded.items.add(item);
                }
                // Replaced only once the whole file has been read.
                playlist = loaded;
                timestamp = loaded.timestamp;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist; an empty or missing playlist is refused. Never cancelled. */
        public void save(Context context, String filename) throws IOException {
            keepContext(context);
            Playlist p = playlist;
            if (p == null || p.size() == 0) {
                throw new IOException("No tracks to save in " + filename);
            }
            // Set directly rather than through finish, so a save clears an earlier CANCELLED.
            state = LoaderState.RUNNING;
            // The first save stamps the current time, and later saves keep that stamp.
            long time = p.timestamp > 0 ? p.timestamp : System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                // put with a null value leaves the key out, so load reads that field back as null
                // through optString.
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("folder", p.folder);
                json.put("creator", p.creator);
                json.put("info", p.info);
                json.put("annotation", p.annotation);
                json.put("image", p.image);
                json.put("timestamp", time);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.copyItems()) {
                    JSONObject t = new JSONObject();
                    t.put("url", item.url);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    // Lower-cased here; typeOf upper-cases it on load. With no type, the url
                    // decides.
                    t.put("type", item.stream != null ? item.stream.name().toLowerCase(Locale.US) : null);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file with the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                finish(LoaderState.FAILED);
                // JSONException is wrapped so that callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Stamped only after a successful write, so a failed first save leaves the timestamp
            // at 0.
            p.timestamp = time;
            timestamp = time;
            finish(LoaderState.DONE);
        }

        /** The loaded playlist (null if nothing was loaded). */
        public Playlist createPlaylist(Context context) {
            keepContext(context);
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        // A cancel set meanwhile by another thread is kept.
        private void finish(LoaderState end) {
            // A CANCELLED set by another thread is never overwritten.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }
    }
}
