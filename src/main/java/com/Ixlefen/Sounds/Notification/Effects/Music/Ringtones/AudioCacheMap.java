package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. Holds at most capacity items; past that the
 * oldest item is dropped and its cached file deleted. Setters create the item of an unknown key.
 * Methods are synchronized: the saver and updater services read and write maps on their worker
 * threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * A placeholder map. Its capacity is 0, so it never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "Android/data/com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones/cache/audio";

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(Math.min(Math.max(capacity, 0), 64)) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                if (eldest.getValue().cached)
                    deleteFile(eldest.getKey(), getFilePath(eldest.getKey()));
                return true;
            }
        };
    }

    /**
     * Deletes a dropped item's file off the main thread, as the service's own delete does, and
     * tells deleteListener the result. A file that is already gone is not reported.
     */
    private void deleteFile(final String key, final String path) {
        if (!new File(path).exists())
            return;

        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(key, path, result);
            }
        }).execute(path);
    }

    /**
     * The folder on shared storage that holds the downloaded files.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * The item's file name if it has one. A key without '/' is taken as a file name itself;
     * any other key gives the name makeFilePath would use.
     */
    public synchronized String getFileName(String key) {
        if (key == null)
            return "";

        CacheItem item = items.get(key);
        if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0))
            return item.fileName;

        return (key.indexOf('/') < 0) ? key : makeFileName(key);
    }

    /**
     * The item's stored path if set, else the cache folder + "/" + getFileName(key).
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        if ((item != null) && (item.path != null) && (item.path.length() > 0))
            return item.path;

        return getCachePath() + "/" + getFileName(key);
    }

    /**
     * A path in the cache folder for the URL: a short hash of the URL, "_", and the URL's last
     * path segment with unsafe characters replaced.
     */
    public String makeFilePath(String uri) {
        return getCachePath() + "/" + makeFileName(uri);
    }

    /**
     * Never null: an unknown key gives a new empty item that is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;

        return (item != null) ? item : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized boolean isTracked(String key) {
        return (key != null) && items.containsKey(key);
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item != null)
            item.cached = cached;
    }

    /**
     * Also sets the item's file name to the last part of the path.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.path = (path != null) ? path : "";
            item.fileName = (path != null) ? new File(path).getName() : "";
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null)
            item.progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * statusListener hears of the change only when the state really changes. It is called outside
     * the map's lock.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed = false;

        synchronized (this) {
            CacheItem item = obtain(key);
            if ((item != null) && (state != null) && (item.state != state)) {
                item.state = state;
                changed = true;
            }
        }

        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null))
            listener.onStatusChange(key, state);
    }

    /**
     * Adds copies of the other map's items that this map lacks. For a key in both, the other
     * map's item replaces this one only when it is cached and this one is not.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;

        List<CacheItem> otherItems;
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }

        synchronized (this) {
            for (CacheItem otherItem : otherItems) {
                CacheItem mine = items.get(otherItem.key);
                if ((mine == null) || (otherItem.cached && !mine.cached))
                    items.put(otherItem.key, fromJson(toJson(otherItem)));
            }
        }
    }

    /**
     * Writes the map as JSON to the app file name. It writes name + ".tmp" first and renames it,
     * so a failed save leaves the old file in place. One write at a time across all maps, since
     * the saver and the updater may write the same file.
     */
    void writeFile(Context context, String name) throws IOException {
        String json;
        synchronized (this) {
            try {
                JSONArray array = new JSONArray();
                for (CacheItem item : items.values())
                    array.put(toJson(item));
                json = new JSONObject().put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        synchronized (AudioCacheMap.class) {
            String tempName = name + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(json.getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }

            File tempFile = context.getFileStreamPath(tempName);
            if (!tempFile.renameTo(context.getFileStreamPath(name))) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile);
            }
        }
    }

    /**
     * Reads a map written by writeFile. Throws FileNotFoundException when the file is absent.
     */
    static AudioCacheMap readFile(Context context, String name, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                CacheItem item = fromJson(array.getJSONObject(i));
                if (item.key.length() > 0)
                    map.items.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return map;
    }

    /**
     * The item of key, created if missing; null for an empty key. Call with the lock held.
     */
    private CacheItem obtain(String key) {
        if ((key == null) || (key.length() == 0))
            return null;

        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            item.key = key;
            items.put(key, item);
        }

        return item;
    }

    private static String makeFileName(String uri) {
        if (uri == null)
            uri = "";

        String name = null;
        try {
            name = Uri.parse(uri).getLastPathSegment();
        } catch (RuntimeException e) {
            // Not a parsable URL: the name falls back below.
        }

        if (name == null)
            name = "";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100)
            name = name.substring(name.length() - 100);
        if ((name.length() == 0) || name.startsWith("."))
            name = "audio" + name;

        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    private static JSONObject toJson(CacheItem item) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", item.key)
                    .put("fileName", item.fileName)
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("markedForDelete", item.markedForDelete)
                    .put("progress", item.progress)
                    .put("state", (item.state != null) ? item.state.name() : CacheItem.CacheState.NONE.name());
        } catch (JSONException e) {
            // Only thrown for non-finite numbers; there are none here.
        }
        return json;
    }

    private static CacheItem fromJson(JSONObject json) {
        CacheItem item = CacheItem.createEmpty();

        item.key = json.optString("key", "");
        item.fileName = json.optString("fileName", "");
        item.path = json.optString("path", "");
        item.cached = json.optBoolean("cached", false);
        item.markedForDelete = json.optBoolean("markedForDelete", false);
        item.progress = json.optInt("progress", 0);
        try {
            item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
        } catch (IllegalArgumentException e) {
            item.state = CacheItem.CacheState.NONE;
        }

        return item;
    }
}
