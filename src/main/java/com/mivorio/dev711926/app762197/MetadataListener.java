package com.mivorio.dev711926.app762197;

/**
 * Receives the tags read by MetadataLoader or MetadataFetchTask, on the main thread.
 */
public interface MetadataListener {
    /**
     * A failed read arrives as TrackMetadata.empty().
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
