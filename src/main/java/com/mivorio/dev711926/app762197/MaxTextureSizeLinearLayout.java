/*
 * Probes the device's maximum canvas bitmap size during the first draw of this layout and stores
 * the limits in BitmapLimits. After that draw it turns its own drawing off.
 */
package com.mivorio.dev711926.app762197;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so drawing must be switched on for the probe to
        // run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the canvas bitmap size limits once, then stop drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Runs even when the canvas was not hardware accelerated. So the limits are recorded only
        // if the first draw is accelerated.
        setWillNotDraw(true);
    }
}
