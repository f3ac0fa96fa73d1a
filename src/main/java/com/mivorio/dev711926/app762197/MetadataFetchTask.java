/*
 * Reads the title, artist, album, year, duration and genre tags of the address passed as the first
 * execute() argument, on a worker thread, and hands them to the listener on the main thread. A
 * blank or missing address, or any runtime failure while reading, yields TrackMetadata.empty().
 * Cancelling drops the listener, so a cancelled task reports nothing.
 */
package com.mivorio.dev711926.app762197;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http) file, the way MetadataLoader reads a bundled one. Any
 * failure yields TrackMetadata.empty().
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements Loadable {
    private MetadataListener listener;

    public MetadataFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Checked before a retriever exists, so this path has nothing to release.
        if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
            return TrackMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Falls back to the album-artist tag; artist can still end up null.
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new TrackMetadata.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist)
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                // Runs after success and failure alike, so the retriever is always released.
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException from API 29 on.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the listener so a cancelled task no longer holds it.
        listener = null;
    }
}
