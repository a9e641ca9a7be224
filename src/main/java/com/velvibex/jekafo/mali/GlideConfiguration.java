package com.velvibex.jekafo.mali;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefers the ARGB_8888 pixel format, which keeps full colour and alpha.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
