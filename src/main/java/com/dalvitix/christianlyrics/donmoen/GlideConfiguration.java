package com.dalvitix.christianlyrics.donmoen;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit ARGB bitmaps, trading memory for colour depth and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
