/*
 * Runnable that starts a given animation on a view when run, holding the view only weakly so that
 * a pending run does not keep the view alive.
 */
package com.mivorio.dev711926.app762197;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        viewRef = new WeakReference<View>(view);
        animation = anim;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation anim = animation;

        // The view may have been collected since construction, and a view set to GONE gets no
        // animation.
        if(null != view && null != anim) {
            // Do not start the animation if the view is gone
            if(view.getVisibility() != View.GONE) {
                view.startAnimation(anim);
            }
        }
    }
}
