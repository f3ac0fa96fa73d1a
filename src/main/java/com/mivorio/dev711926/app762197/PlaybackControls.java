package com.mivorio.dev711926.app762197;

/**
 * The transport actions a player offers besides play and pause.
 */
public interface PlaybackControls {

    /**
     * The one optional action; isActionSupported tells whether seekTo applies.
     */
    enum MediaAction { SEEK_TO }

    boolean isActionSupported(MediaAction action);

    void seekTo(int position);
}
