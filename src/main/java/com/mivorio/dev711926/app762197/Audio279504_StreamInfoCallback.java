package com.mivorio.dev711926.app762197;

// Inner class for callback from retrieving track info.
final class Audio279504_StreamInfoCallback implements HtmlFetchTask.Callback
{
    final Audio279504 audio;
    final AudioItem item;

    Audio279504_StreamInfoCallback(Audio279504 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Handle error status
        switch(code)
        {
            // ERROR_UNPARSABLE and ERROR_NOT_STATUS_PAGE store the url in lastBadHtml; any
            // other code, including ERROR_IO, changes nothing.
            case HtmlFetchTask.ERROR_UNPARSABLE:
            case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
            {
                // Keep the url for these codes.
                audio.lastBadHtml = url;

                break;
            }
            case HtmlFetchTask.ERROR_IO:
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo scinf) {
        // Shoutcast info goes straight to the activity together with the item this callback was
        // built for.
        audio.showTrackInfo(item, scinf);
    }
}
