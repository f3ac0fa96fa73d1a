package com.mivorio.dev711926.app762197;

/**
 * The status line of a SHOUTcast v1 server (its /7.html page). The screens compare with empty()
 * by identity to mean "no stream info".
 */
public final class ShoutcastInfo {
    /**
     * Callers compare by identity, so a parsed line with all zeros and no title is still not
     * empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** Stream bitrate in kbit/s. */
    public final int bitrate;
    private final String name;

    /** Arguments in the order of the status line: current,status,peak,max,unique,bitrate,songtitle. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        // The parameter order follows the status line, not the field order. online is the second
        // value.
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getName never returns null.
        this.name = name != null ? name : "";
    }

    /** The current song title; "" when the server gives none. */
    public String getName() {
        return name;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
