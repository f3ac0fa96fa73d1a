package com.mivorio.dev711926.app762197;

/**
 * Told by AudioFocusHelper when audio focus comes or goes.
 */
public interface FocusCallback {
    /**
     * Called when audio focus comes back; playback or full volume may then resume.
     */
    void onFocusGained();

    /** duck is true when playback may go on at a lower volume instead of pausing. */
    void onFocusLost(boolean duck);
}
