/*
 * Listener that, when track metadata arrives, closes dialog 3, fills the activity's track-info
 * fields from the item and the metadata, and opens dialog 2.
 */
package com.mivorio.dev711926.app762197;

final class Audio279514_MetadataCallback implements MetadataListener {

	final Audio279514 activity;
	final AudioItem item;
	
	Audio279514_MetadataCallback(Audio279514 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		
		activity.hideRefreshProgress();
		
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshList();
		
		activity.showingTrackInfo = true;
		
		// Runs after the fields are set and the list is refreshed, just before showDialog.
		activity.prepareTrackInfo();
		activity.showDialog(2);
		
	}

}
