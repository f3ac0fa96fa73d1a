// A stand-in for the analytics service's session listener.
package com.flurry.android;

/**
 * Told when an analytics session starts.
 */
public interface b {
    /** Called once each time a session starts. */
    void a();
}
