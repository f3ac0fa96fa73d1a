/*
 * Reads an imageTint attribute at construction: through AppCompat when it is a resource reference,
 * otherwise as an inline colour. The tint is applied as a colour filter, SRC_IN by default. The
 * colour is picked for the current drawable state, with transparent as the fallback, and applied
 * again whenever that state changes if the list is stateful.
 */
package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

// Image view that tints its drawable with a colour state list
public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Without a tint list this does nothing and leaves any existing filter in place.
	 */
	private void applyTint() {
		if(tintList != null) {
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// A NotFoundException from resolving the colour is swallowed, so a bad reference leaves
		// the view untinted instead of failing inflation.
		try {
			if(context != null) {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

				final int colorResId = a.getResourceId(R.styleable.TintableImageView_imageTint, 0);
				// An id of 0 means the attribute is missing or holds a literal colour, so the
				// plain getter handles that case.
				if (colorResId != 0) {
					tintList = AppCompatResources.getColorStateList(context, colorResId);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_imageTint);
				}

				a.recycle();

				applyTint();
			}
		}
		catch(Resources.NotFoundException e) { }
	}

	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		// Unlike applyTint, a null list here clears the filter. invalidate forces a redraw with
		// the new filter.
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A stateless list gives the same colour in every state, so the filter is not recomputed
		// for it.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
