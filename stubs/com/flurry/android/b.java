// A stand-in for the Flurry analytics SDK's session listener (FlurryAgentListener).
package com.flurry.android;

/**
 * Told when an analytics session starts.
 */
public interface b {
    /** Called once each time a session starts. */
    void a();
}
