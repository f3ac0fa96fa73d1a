/*
 * Receives loaded metadata for one AudioItem and copies it into the activity's track-info fields,
 * then removes dialog 3 and shows dialog 2. Title and description always come from the item, and
 * the dialog is refreshed only after every field is set.
 */
package com.mivorio.dev711926.app762197;

// Inner class for callback with track metadata.
final class Audio279496_MetadataCallback implements MetadataListener {
    private Audio279496 audio;
    private AudioItem item;

    Audio279496_MetadataCallback(Audio279496 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left blank.
        if(trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
    }
}
