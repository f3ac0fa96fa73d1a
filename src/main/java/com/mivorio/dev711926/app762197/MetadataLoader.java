/*
 * Background task that reads tag metadata from an asset file descriptor and delivers it on the UI
 * thread to a MetadataListener. When there is no descriptor or extraction fails, it delivers
 * TrackMetadata.empty() instead of null. Cancelling the task clears the listener, so a late result
 * reaches nobody.
 */
package com.mivorio.dev711926.app762197;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements Loadable {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    private static TrackMetadata extractMetadata(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and any others passed to execute are ignored.
        if(params[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = params[0];
                // The offset and length limit reading to this asset's slice, which matters when
                // the descriptor refers to a region inside a larger file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // When the file has no artist tag, the album artist tag is used instead.
                return new TrackMetadata.Builder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException ex) {
                // Both catches fall through to the empty result after the finally block runs.
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // The retriever is released on success and on failure.
                    retriever.release();
                } catch (IOException ex) {
                    // release() declares IOException from API 29 on.
                    ex.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        // A task cancelled after its work finished still skips delivery.
        if(!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }

    /**
     * Dropping the listener stops the task from keeping it reachable after cancellation.
     */
    @Override
    protected final void onCancelled() { listener = null; }
}
