package com.mivorio.dev711926.app762197;

/**
 * One entry of the audio cache, keyed by the track's URL in AudioCacheMap. getItem hands out
 * copies, so a reader on another thread never sees a half-written entry.
 */
public class CacheItem {

    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED}

    public CacheState status = CacheState.NONE;

    // true while the downloaded file is in the cache
    public boolean persistent;

    // local path of the downloaded file, "" when none was set
    public String path = "";

    // the stored int value (the playback position; the screens reset it to 0)
    public int position;

    public CacheItem() {
    }

    /**
     * Copies every field. A field added to CacheItem must be copied here too, or copies lose it.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        persistent = other.persistent;
        path = other.path;
        position = other.position;
    }

    /**
     * A new entry on every call: NONE, not persistent, empty path, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
