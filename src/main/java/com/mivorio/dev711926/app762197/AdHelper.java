// A plain stand-in for the ad network behind the app's ads; no ad SDK. It shows a visible
// placeholder in the content-ad layout and logs the banner event.
package com.mivorio.dev711926.app762197;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdHelper {

    private AdHelper() {
    }

    /** Puts the placeholder ad into the layout and logs the banner event. */
    public static void setupContentAd(Activity activity, LinearLayout layout) {
        if (activity == null || layout == null) {
            return;
        }
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(0xFFFFE082);
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        ad.setPadding(padding, padding, padding, padding);
        layout.removeAllViews();
        layout.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
        // Logged once the ad is on screen, as an ad network reports it: the analytics session
        // starts in onStart, after the screens call this from onCreate.
        layout.post(Analytics::logBannerAd);
    }

    /** Nothing to reload: the placeholder stays as it is. */
    public static void refresh() {
    }

    /** Nothing waits on the end of an interstitial flow. */
    public static void onAdFlowFinished() {
    }
}
