package com.mivorio.dev711926.app762197;

/**
 * Fixed cache settings read by the screens' cache sync tasks.
 */
public final class CacheSettings {

    /**
     * Only static methods; not instantiated.
     */
    private CacheSettings() {
    }

    /**
     * True keeps the downloaded flag of every entry whose file still exists. False would clear all
     * downloaded flags.
     */
    public static boolean isAutoCleanup() {
        return true;
    }

    /**
     * Queued entries are downloaded only when the user asks for it, not by the sync task.
     */
    public static boolean isAutoDownload() {
        // Constant. Changing it changes what every sync task does with queued entries.
        return false;
    }
}
