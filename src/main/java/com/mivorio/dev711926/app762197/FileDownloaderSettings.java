package com.mivorio.dev711926.app762197;

/**
 * Downloading into the audio cache is always enabled.
 */
public final class FileDownloaderSettings {

    private FileDownloaderSettings() {
    }

    /**
     * The answer is fixed, so there is no setting to check or store.
     */
    public static boolean isEnabled() {
        return true;
    }
}
