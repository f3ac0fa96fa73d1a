/*
 * Base for interstitial ad helpers that runs a caller's follow-up action once the ad flow ends,
 * and also notes which audio item was playing when playback paused. Subclasses report the ad state
 * through getState and supply the loading, checking and showing steps. showAd stores the action
 * and either runs it at once or leaves it pending. Later, finishFlow or finishWithoutAction runs
 * it, depending on the state. Every path ends with AdHelper.onAdFlowFinished. The static fields
 * are shared by all instances and by the broadcast receiver.
 */
package com.mivorio.dev711926.app762197;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context context;

    /**
     * Holds the action for the current flow until it runs. It is replaced on each showAd call.
     */
    private Runnable pendingAction;
    static AudioItem currentItem;
    /**
     * Set outside this class. The receiver clears it after storing an item, so only the first
     * Paused broadcast after it is set updates currentItem.
     */
    static boolean awaitingItem;
    boolean enabled = true;

    protected abstract boolean isLoaded();
    protected abstract int getState();
    protected abstract boolean tryShowAd(Activity activity);
    protected abstract void loadAd();
    protected abstract boolean canShowAd(Activity activity);

    protected void onAdClosed() {
    }

    private static AudioServiceReceiver audioReceiver = null;
    static boolean audioRegistered = false;

    /**
     * The null check makes repeated calls register only one receiver, shared across all instances.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver was not registered with this
                // context.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later registerAudioReceiver call
            // creates and registers a fresh receiver.
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            // The action is cleared only after it runs, so a second call in the same flow does
            // nothing and the action runs at most once.
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Runs nextStep right away when no ad can be shown, otherwise after the ad flow ends.
    public final boolean showAd(Activity activity, Runnable nextStep) {
        pendingAction = nextStep;

        // With state NONE the action runs here and the flow ends without an ad.
        if (getState() == AdState.NONE) {
            runPendingAction();
            AdHelper.onAdFlowFinished();
            return false;
        }

        boolean adShown = tryShowAd(activity);
        // If no ad was shown, or the ad already reports SHOWN, the flow finishes here. Otherwise
        // the action stays pending until finishFlow or finishWithoutAction handles it.
        if (!adShown || getState() == AdState.SHOWN) {
            runPendingAction();
            AdHelper.onAdFlowFinished();
        }
        return adShown;
    }


    /**
     * Runs the pending action only in the LOADING or CLOSED states, but always ends the flow.
     */
    protected final void finishFlow() {
        if (getState() == AdState.LOADING || getState() == AdState.CLOSED) {
            runPendingAction();
        }
        AdHelper.onAdFlowFinished();
    }

    /**
     * Narrower than finishFlow: the pending action runs only in the CLOSED state. In LOADING it
     * stays pending.
     */
    protected final void finishWithoutAction() {
        if (getState() == AdState.CLOSED) {
            runPendingAction();
        }
        AdHelper.onAdFlowFinished();
    }

    /**
     * Listens for the app's STATE_CHANGED broadcast and reads the playback state name from the
     * STATE extra.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev711926.app762197.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev711926.app762197.extra.STATE");
                    // A STATE extra that is missing or names no PlaybackState is ignored.
                    if (!AudioService.isState(stateString)) {
                        return;
                    }
                    // Reached only after isState has accepted the string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Paused: {
                            // Remember the item that was playing when playback paused.
                            if (awaitingItem) {
                                // getParcelableExtra returns null when the broadcast carries no
                                // CURRENT_ITEM, so currentItem can become null while the flag is
                                // still cleared.
                                currentItem = intent.getParcelableExtra("com.mivorio.dev711926.app762197.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
