package com.mivorio.dev711926.app762197;

final class Audio279514$16 implements HtmlFetchTask.Callback {

	final Audio279514 this$0;
	final AudioItem item;
	
	Audio279514$16(Audio279514 activity, AudioItem ai) {
		this$0 = activity;
		item = ai;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this$0.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status)
		{
		// Status codes -3 and -1 keep the stream url (html) in lastBadHtml. All other codes
		// are ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;	
		}
		
	}

}
