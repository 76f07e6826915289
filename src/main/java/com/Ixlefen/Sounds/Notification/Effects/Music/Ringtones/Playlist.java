package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle mode. In SHUFFLE mode
 * advance and previous walk shuffledItems, a random order of the same items.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    /** COMPLETED means the track ended by itself; MANUAL is a user's next/previous. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** Remembers the name of the last saved playlist file for hasSavedPlaylist. */
    private static final String PREFERENCES = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Playlist";
    private static final String SAVED_FILE = "SAVED_FILE";

    public String id, title, name, playlistId, audioFolder, activityClassName, mountPoint, settings;
    public PlaylistSource source;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.Source loadMode;
    public boolean keepPartialPlaylists;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist the persister read in load (an empty one if it read nothing). */
    public Playlist(Persister loaded, Context context) {
        Playlist p = loaded != null ? loaded.playlist : null;
        if (p == null) return;
        id = p.id;
        title = p.title;
        name = p.name;
        playlistId = p.playlistId;
        audioFolder = p.audioFolder;
        activityClassName = p.activityClassName;
        mountPoint = p.mountPoint;
        settings = p.settings;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        loadMode = p.loadMode;
        keepPartialPlaylists = p.keepPartialPlaylists;
        items = p.items;
        shuffledItems = p.shuffledItems;
        playerState = p.playerState;
        currentIndex = p.currentIndex;
    }

    /** True when a playlist was saved and its file still exists. */
    static boolean hasSavedPlaylist(Context context) {
        String file = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SAVED_FILE, null);
        return file != null && context.getFileStreamPath(file).exists();
    }

    static void verifyState() {
        // Playlists share no state, so there is nothing to verify.
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track (-1). */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    boolean isPlayableItem(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    /** The same list by content: same name and equal items. */
    boolean matches(Playlist other) {
        return other != null && Objects.equals(name, other.name) && Objects.equals(items, other.items);
    }

    void shuffle() {
        shuffledItems = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK repeats the current track when it
     * completed; at the end ALL_TRACKS and MANUAL wrap to the first, otherwise the index stays and
     * false tells the player to stop.
     */
    boolean advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) return false;
        int pos = position();
        if (pos >= 0 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
        if (pos + 1 < n) {
            moveTo(pos + 1);
        } else if (reason != AdvanceReason.COMPLETED || repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves back one track of the play order; at the first, ALL_TRACKS wraps to the last. */
    void previous() {
        int n = size();
        if (n == 0) return;
        int pos = position();
        moveTo(pos > 0 ? pos - 1 : pos == 0 && repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0);
    }

    /** True in SHUFFLE mode, after making sure shuffledItems holds an order of all items. */
    private boolean isShuffled() {
        if (shuffleMode != PlaylistMode.SHUFFLE) return false;
        if (shuffledItems == null || shuffledItems.size() != size()) shuffle();
        return true;
    }

    /** The current track's position in the play order, -1 with none. */
    private int position() {
        if (!isValidIndex(currentIndex)) return -1;
        return isShuffled() ? indexOf(shuffledItems, items.get(currentIndex)) : currentIndex;
    }

    private void moveTo(int pos) {
        if (!isShuffled()) {
            currentIndex = pos;
            return;
        }
        currentIndex = indexOf(items, shuffledItems.get(pos));
        // An order from another list that holds other items is replaced.
        if (currentIndex < 0) {
            shuffle();
            currentIndex = indexOf(items, shuffledItems.get(pos));
        }
    }

    /** Prefers the same instance, so equal items at two places are told apart after a shuffle. */
    private static int indexOf(List<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) return i;
        }
        return list.indexOf(item);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("name", name);
        o.put("playlistId", playlistId);
        o.put("audioFolder", audioFolder);
        o.put("activityClassName", activityClassName);
        o.put("mountPoint", mountPoint);
        o.put("settings", settings);
        o.put("source", nameOf(source));
        o.put("shuffleMode", nameOf(shuffleMode));
        o.put("repeatMode", nameOf(repeatMode));
        o.put("loadMode", nameOf(loadMode));
        o.put("playerState", nameOf(playerState));
        o.put("keepPartialPlaylists", keepPartialPlaylists);
        o.put("currentIndex", currentIndex);
        o.put("items", itemsToJson(items));
        o.put("shuffledItems", itemsToJson(shuffledItems));
        return o;
    }

    /** Reads what toJson wrote; absent keys give null (a missing player state gives Stopped). */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = string(o, "id");
        p.title = string(o, "title");
        p.name = string(o, "name");
        p.playlistId = string(o, "playlistId");
        p.audioFolder = string(o, "audioFolder");
        p.activityClassName = string(o, "activityClassName");
        p.mountPoint = string(o, "mountPoint");
        p.settings = string(o, "settings");
        p.source = valueOf(o, "source", PlaylistSource.class);
        p.shuffleMode = valueOf(o, "shuffleMode", PlaylistMode.class);
        p.repeatMode = valueOf(o, "repeatMode", RepeatMode.class);
        p.loadMode = valueOf(o, "loadMode", Builder.Source.class);
        AudioService.PlayerState state = valueOf(o, "playerState", AudioService.PlayerState.class);
        if (state != null) p.playerState = state;
        p.keepPartialPlaylists = o.optBoolean("keepPartialPlaylists");
        p.items = itemsFromJson(o, "items");
        p.shuffledItems = itemsFromJson(o, "shuffledItems");
        p.currentIndex = o.optInt("currentIndex", -1);
        return p;
    }

    private static JSONArray itemsToJson(List<AudioItem> list) throws JSONException {
        if (list == null) return null;
        JSONArray a = new JSONArray();
        for (AudioItem item : list) {
            if (item == null) {
                a.put(JSONObject.NULL);
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("title", item.title);
            o.put("url", item.url);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("description", item.description);
            o.put("type", nameOf(item.type));
            a.put(o);
        }
        return a;
    }

    private static ArrayList<AudioItem> itemsFromJson(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) return null;
        JSONArray a = json.getJSONArray(key);
        ArrayList<AudioItem> list = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            if (a.isNull(i)) {
                list.add(null);
                continue;
            }
            JSONObject o = a.getJSONObject(i);
            AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
                    valueOf(o, "type", AudioItem.Type.class));
            item.artist = string(o, "artist");
            item.album = string(o, "album");
            item.year = string(o, "year");
            list.add(item);
        }
        return list;
    }

    private static String nameOf(Enum<?> e) {
        return e != null ? e.name() : null;
    }

    private static String string(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    /** Throws IllegalArgumentException for a name that is not a constant of the enum. */
    private static <E extends Enum<E>> E valueOf(JSONObject o, String key, Class<E> type) throws JSONException {
        return o.isNull(key) ? null : Enum.valueOf(type, o.getString(key));
    }

    /** Collects the settings of a new playlist; the track arrays become its items. */
    public static class Builder {
        public enum Source {BUNDLED}

        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClass;
        public Source loadMode;
        public String audioFolder = "audio";
        String playlistId, mountPoint, settings;
        boolean keepPartialPlaylists;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        Builder() {
        }

        /** The context is not needed: the tracks arrive as strings. */
        Builder(Context context) {
        }

        /** One item per file: its url, the title, description and type at the same index. */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; files != null && i < files.length; i++) addTrack(files, titles, descriptions, types, i);
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** The first track is current when there is one, so Play starts with it. */
        Playlist build() {
            Playlist p = new Playlist();
            p.id = p.title = p.name = name;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClass;
            p.loadMode = loadMode;
            p.audioFolder = audioFolder;
            p.playlistId = playlistId;
            p.mountPoint = mountPoint;
            p.settings = settings;
            p.keepPartialPlaylists = keepPartialPlaylists;
            p.items = new ArrayList<>(items);
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            return p;
        }
    }

    /** Saves a playlist as JSON in the app's files dir and loads it back. */
    public static class Persister {
        public enum Status {CREATED, STARTED, CANCELLED, NOT_LOADED, LOADED, SAVED}

        public volatile Status status = Status.CREATED;
        /** When the playlist was saved, in ms since the epoch */
        public long timestamp;
        private Playlist playlist;

        Persister() {
        }

        Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        /** NOT_LOADED is set only when a load was cancelled before reading. */
        boolean isCancelledOrInterrupted() {
            return status == Status.CANCELLED || status == Status.NOT_LOADED || Thread.currentThread().isInterrupted();
        }

        /** Throws FileNotFoundException when the file is absent, IOException when it is malformed. */
        void load(Context context, String filename) throws IOException {
            if (isCancelledOrInterrupted()) {
                status = Status.NOT_LOADED;
                return;
            }
            status = Status.STARTED;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            // A cancel during the read leaves status CANCELLED and nothing loaded.
            if (isCancelledOrInterrupted()) return;
            try {
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(o);
                timestamp = o.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist file " + filename, e);
            }
            status = Status.LOADED;
        }

        void save(Context context, String filename) throws IOException {
            if (playlist == null) throw new IOException("No playlist to save");
            status = Status.STARTED;
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                data = playlist.toJson().put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            timestamp = now;
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(SAVED_FILE, filename).commit();
            status = Status.SAVED;
        }
    }

    /** Builds a playlist's items from the track arrays; stops early once cancelled. */
    public static class Expander {
        public enum Status {CREATED, STARTED, CANCELLED, EXPANDED}

        public volatile Status status = Status.CREATED;
        public String mountPoint, playlistId, settings, activityClassName;
        public boolean keepPartialPlaylists;
        private final String id, title;
        private volatile boolean cancelled;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            cancelled = true;
            status = Status.CANCELLED;
        }

        boolean isCancelledOrInterrupted() {
            return cancelled || Thread.currentThread().isInterrupted();
        }

        /** A builder named after this expander's playlist, with the tracks added before any cancel. */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder();
            builder.name = id != null ? id : title;
            builder.mountPoint = mountPoint;
            builder.keepPartialPlaylists = keepPartialPlaylists;
            builder.playlistId = playlistId;
            builder.settings = settings;
            builder.activityClass = activityClassName;
            if (isCancelledOrInterrupted()) return builder;
            status = Status.STARTED;
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelledOrInterrupted()) return builder;
                builder.addTrack(files, titles, descriptions, types, i);
            }
            if (!cancelled) status = Status.EXPANDED;
            return builder;
        }
    }
}
