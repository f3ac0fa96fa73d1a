/*
 * Wraps the system AudioManager for requesting and abandoning audio focus, using either the older
 * stream-based calls or AudioFocusRequest objects. It registers itself as the focus listener and
 * turns system focus changes into calls on the FocusCallback given at construction.
 */
package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusCallback callback;

    public AudioFocusHelper(Context context, FocusCallback cb) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        callback = cb;
    }

    /**
     * Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result returns false.
     */
    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Requests focus for the music stream with the given duration hint, such as AUDIOFOCUS_GAIN or
     * AUDIOFOCUS_GAIN_TRANSIENT.
     */
    public final boolean requestFocus(int focusMode) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusMode);
    }

    public final boolean requestFocusWithRequest(AudioFocusRequest request) {
        boolean granted = false;
        if(request != null) {
            int result = audioManager.requestAudioFocus(request);
            // A delayed grant also returns true, because the system will later deliver
            // AUDIOFOCUS_GAIN to the listener.
            granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return granted;
    }

    /**
     * A null request returns false without calling the AudioManager.
     */
    public final boolean abandonFocusRequest(AudioFocusRequest request) {
        if(request != null) {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    audioManager.abandonAudioFocusRequest(request);
        }
        return false;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if(null != callback) {
            // Full and transient losses both report onFocusLost(false), and only a duck-able loss
            // reports true. Any other change code is ignored, and so is every change when no
            // callback was given.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    callback.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    callback.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    callback.onFocusLost(true);
                    break;
                default:
                    break;
            }
        }
    }
}
