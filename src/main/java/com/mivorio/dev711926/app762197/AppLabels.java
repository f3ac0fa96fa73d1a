package com.mivorio.dev711926.app762197;

import android.content.Context;

/**
 * The app's label, as the manifest gives it.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /** The string resource of the app's label; 0 when the label is not a resource. */
    public static int getLabelResource(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label from its resource, or the app's label when the id is not a resource. */
    public static String getLabel(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
