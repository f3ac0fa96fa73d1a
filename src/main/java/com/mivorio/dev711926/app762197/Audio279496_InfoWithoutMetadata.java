package com.mivorio.dev711926.app762197;

// Shows track info without metadata.
final class Audio279496_InfoWithoutMetadata implements Runnable
{
    final Audio279496 audio;
    final AudioItem item;

    Audio279496_InfoWithoutMetadata(Audio279496 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void run()
	{
        // Dialog 3 is removed first, then every field except title and description is cleared to
        // an empty string.
        audio.removeDialog(3);

        audio.resetTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        
        // The dialog is refreshed and shown only after the fields are set.
        audio.showDialog(2);
	}
}
