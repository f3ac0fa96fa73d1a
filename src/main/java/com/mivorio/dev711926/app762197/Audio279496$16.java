package com.mivorio.dev711926.app762197;

// Inner class for callback from retrieving track info.
final class Audio279496$16 implements HtmlFetchTask.Callback
{
    final Audio279496 audio;
    final AudioItem item;

    Audio279496$16(Audio279496 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int code) {
        // Handle error status
        switch(code)
        {
            // Codes -1 and -3 store the message in lastBadHtml; any other code, including -2,
            // changes nothing.
            case -1:
            case -3:
            {
                // Keep the message for these codes.
                audio.lastBadHtml = s;

                break;
            }
            case -2:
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
