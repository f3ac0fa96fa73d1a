package com.mivorio.dev711926.app762197;

final class Audio279514$17 implements MetadataListener {

	final Audio279514 this$0;
	final AudioItem item;
	
	Audio279514$17(Audio279514 activity, AudioItem ai) {
		this$0 = activity;
		item = ai;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 opens. When there is no metadata, artist, album and
		// year are blank instead of null, so the dialog never shows stale values from an earlier
		// track.
		this$0.removeDialog(3);
		
		this$0.hideRefreshProgress();
		
		this$0.trackInfoTitle = item.title;
		
		if (trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		this$0.refreshList();
		
		// The fields and this flag are set before prepareTrackInfo and showDialog(2) run, since
		// both read them.
		this$0.showingTrackInfo = true;
		
		this$0.prepareTrackInfo();
		this$0.showDialog(2);
		
	}

}
