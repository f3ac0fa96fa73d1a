package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour of a theme attribute (a colour state list gives its default); 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        // Resolved against the context's theme. A themed context from getThemedContext gives that
        // theme's value.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // The array is recycled before returning and must not be read after.
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute points at; 0 if unset. */
    public static int getThemeAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context: the colour of active controls on it. */
    public static int getActiveColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour at the theme's disabled alpha (half when the theme has none). */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // disabledAlpha is a fraction from 0 to 1, not a 0 to 255 byte.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Scales only the alpha byte and keeps RGB. For example, 0xFF202020 at 0.5 gives
        // round(127.5)=128, so 0x80202020.
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
    }
}
