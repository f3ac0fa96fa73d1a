package com.mivorio.dev711926.app762197;

final class Audio279514_StreamInfoCallback implements HtmlFetchTask.Callback {

	final Audio279514 activity;
	final AudioItem item;
	
	Audio279514_StreamInfoCallback(Audio279514 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status)
		{
		// ERROR_NOT_STATUS_PAGE and ERROR_UNPARSABLE keep the stream url (html) in lastBadHtml.
		// All other codes are ignored.
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
		case HtmlFetchTask.ERROR_UNPARSABLE:
			activity.lastBadHtml = html;
			break;	
		}
		
	}

}
