/*
 * Runnable that fills the activity's track-info fields from the item alone, leaving artist, album,
 * year and stream text empty, then opens dialog 2.
 */
package com.mivorio.dev711926.app762197;

final class Audio279514_InfoWithoutMetadata implements Runnable {

	final Audio279514 activity;
	final AudioItem item;
	
	Audio279514_InfoWithoutMetadata(Audio279514 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.hideRefreshProgress();
		
		// prepareTrackInfo runs here before the fields are assigned; the metadata callback calls
		// it after them.
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
