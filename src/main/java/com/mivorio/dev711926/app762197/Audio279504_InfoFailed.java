/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev711926.app762197;

import android.widget.Toast;

final class Audio279504_InfoFailed implements Runnable
{
    final Audio279504 audio;

    Audio279504_InfoFailed(Audio279504 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
