package com.mivorio.dev711926.app762197;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout records it.
 */
final class BitmapLimits {
    /**
     * Not final: these 2048 defaults stay until a measured limit replaces them.
     */
    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private BitmapLimits() {
    }
}
