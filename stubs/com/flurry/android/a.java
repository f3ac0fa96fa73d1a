// A stand-in for the analytics service's session and event calls: it keeps the session state,
// events and properties in memory and logs them; it sends nothing over the network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {
    private static final String TAG = "FlurryStandIn";

    /** Names of the logged events, oldest first. */
    public static final List<String> events = new ArrayList<String>();
    /** Parameters of each logged event, parallel to {@link #events}. */
    public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();
    /** Session properties by name. */
    public static final Map<String, String> properties = new HashMap<String, String>();

    private static boolean sessionActive;

    private a() {
    }

    /** Whether a session is active. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Starts a session when none is active and then tells the listener. */
    public static void a(Context context, b listener) {
        synchronized (a.class) {
            if (sessionActive) {
                return;
            }
            sessionActive = true;
        }
        Log.i(TAG, "session started");
        if (listener != null) {
            listener.a();
        }
    }

    /** Records an event with its parameters. */
    public static synchronized void a(String event, Map<String, String> params) {
        events.add(event);
        eventParams.add(params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Sets a session property. */
    public static synchronized void a(String name, String value) {
        properties.put(name, value);
        Log.i(TAG, "property " + name + "=" + value);
    }

    /** Ends the session. */
    public static synchronized void b() {
        sessionActive = false;
        Log.i(TAG, "session ended");
    }
}
