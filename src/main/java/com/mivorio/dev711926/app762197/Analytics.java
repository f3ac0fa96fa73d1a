package com.mivorio.dev711926.app762197;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method here is gated on the same a.a() check, so when it returns false, no event is sent
 * and no session is ended.
 */
public final class Analytics {

    /**
     * Logs a page view event.
     *
     * @param category The type of content that was viewed a.k.a. "activity"
     */
    public static void logPageView(String category) {
        if(a.a()) { // If analytics are disabled, we don't run
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev711926.app762197");
            // An empty category is treated like null, so the event carries only the package name.
            if(category != null && !category.equals("")) {
                params.put("activity_type", category);
            }
            a.a("page_view", params);
        }
    }

    /**
     * Logs a banner ad event.
     */
    public static void logBannerAd () {
        if(a.a()) { // If analytics are disabled, we don't run
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev711926.app762197");
            a.a("banner_ad", params);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        // Ending the session is skipped under the same check that gates logging.
        if(a.a()) {
            a.b();
        }
    }
}
