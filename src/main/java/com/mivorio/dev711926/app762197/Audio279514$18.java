package com.mivorio.dev711926.app762197;

final class Audio279514$18 implements Runnable {

	final Audio279514 this$0;
	final AudioItem item;
	
	Audio279514$18(Audio279514 activity, AudioItem ai) {
		this$0 = activity;
		item = ai;
	}

	@Override
	public final void run() {
		// This is the fallback when no metadata is available. It shows dialog 2 with only the
		// item's title and description, and the other fields are blanked.
		this$0.removeDialog(3);
		
		this$0.hideRefreshProgress();
		
		this$0.prepareTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshList();
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
