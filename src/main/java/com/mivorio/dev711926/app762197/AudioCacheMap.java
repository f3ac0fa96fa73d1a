package com.mivorio.dev711926.app762197;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URL. The methods are synchronized, because the
 * screens' sync tasks read and write it from a background thread. The one listener is called
 * outside the lock, on the thread that changed the status.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Folder for downloaded files. The map is built before the service has a Context, so the
    // service sets it once in onCreate.
    private static volatile String directory = "";

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusChangeListener listener;

    public AudioCacheMap() {
    }

    static void setDirectory(String path) {
        directory = path != null ? path : "";
    }

    // the entry for a key, created when missing
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasKey(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry's file has been downloaded (the downloaded flag set by putBoolean).
     */
    @Override
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * The stored path of the entry's file, "" when there is none.
     */
    @Override
    public synchronized String getString(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getFilePath(String key) {
        return getString(key);
    }

    /**
     * The local path a download of this URL is written to: a file under getDirectory() named
     * after the URL's last segment, prefixed with the URL's hash so that equal names from
     * different URLs do not meet.
     */
    @Override
    public String getUrl(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (name == null) {
            name = "";
        }
        String hash = Integer.toHexString(key != null ? key.hashCode() : 0);
        return new File(getDirectory(), name.length() > 0 ? hash + "_" + name : hash).getPath();
    }

    @Override
    public synchronized void putString(String key, String value) {
        entry(key).path = value != null ? value : "";
    }

    @Override
    public synchronized void putInt(String key, int value) {
        entry(key).position = value;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        entry(key).persistent = value;
    }

    @Override
    public void putStatus(String key, CacheItem.CacheState status) {
        StatusChangeListener l;
        synchronized (this) {
            entry(key).status = status;
            l = listener;
        }
        if (l != null) {
            l.onStatusChanged(key, status);
        }
    }

    @Override
    public void putIntWithStatus(String key, int value, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).position = value;
        }
        putStatus(key, status);
    }

    /**
     * Keeps one listener; a new one replaces it and null removes it.
     */
    @Override
    public synchronized void addChangeListener(StatusChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    /**
     * The file form written by AudioCacheSaver:
     * {"items":[{"url":..,"status":"DOWNLOADED","persistent":true,"path":..,"position":0},..]}
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("url", e.getKey());
            o.put("status", item.status.name());
            o.put("persistent", item.persistent);
            o.put("path", item.path);
            o.put("position", item.position);
            array.put(o);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.entry(o.getString("url"));
            try {
                item.status = CacheItem.CacheState.valueOf(o.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheState.NONE;
            }
            item.persistent = o.optBoolean("persistent", false);
            item.path = o.optString("path", "");
            item.position = o.optInt("position", 0);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.persistent ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                CacheItem item = map.entry(in.readString());
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.persistent = in.readInt() != 0;
                item.path = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
