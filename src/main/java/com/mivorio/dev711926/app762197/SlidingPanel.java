/*
 * A linear layout that reads a slide duration from its XML attributes and loads a fade animation
 * when it is built. An animation listener hides the panel once an animation it is attached to
 * finishes. A parcelable saved-state class carries the duration through a parcel.
 */
package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation animation = null;

    /**
     * When an animation using this listener ends, the panel is set to GONE rather than INVISIBLE,
     * so it stops taking up space in the layout.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout XML gives no slideDuration.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The typed array must be recycled once it has been read, so its storage can be reused.
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int duration;

        /**
         * Reads the superclass state first and then the duration, the same order writeToParcel
         * writes them. If one order changes and the other does not, the int is read from the wrong
         * place.
         */
        private SavedState(Parcel in) {
            super(in);
            duration = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(duration);
        }

        /**
         * The parcel framework looks up this CREATOR field to rebuild SavedState instances.
         */
        public static final Parcelable.Creator<SlidingPanel.SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
