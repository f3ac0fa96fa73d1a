/*
 * Hooks into Glide's module setup so that decoded images prefer full 32-bit ARGB_8888 bitmaps. The
 * registerComponents method is empty, so Glide's default components are left as they are.
 */
package com.mivorio.dev711926.app762197;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
