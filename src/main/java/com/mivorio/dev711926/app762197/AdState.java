package com.mivorio.dev711926.app762197;

/**
 * States of an interstitial ad.
 */
final class AdState {
    static final int NONE = 0;
    static final int LOADING = 1;
    static final int SHOWN = 2;
    static final int CLOSED = 3;

    private AdState() {
    }
}
