/*
 * Declares a key-based store of cache entries. Each entry can hold strings, ints, booleans, a
 * download status, a file path and a URL.
 */
package com.mivorio.dev711926.app762197;

public interface CacheStore {
    /**
     * Receives a key together with its new CacheItem.CacheState, for callers registered through
     * addChangeListener.
     */
    interface StatusChangeListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    boolean hasKey(String key);

    boolean isDownloaded(String key);

    CacheItem.CacheState getStatus(String key);

    String getString(String key);

    String getFilePath(String key);

    String getUrl(String key);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putStatus(String key, CacheItem.CacheState status);

    void putIntWithStatus(String key, int value, CacheItem.CacheState status);

    void addChangeListener(StatusChangeListener listener);

    String getDirectory();
}
