// Stand-in for the shrunk image-loading library's decode format, each naming the platform bitmap
// configuration it decodes to.
package com.bumptech.glide.load;

import android.graphics.Bitmap;

public enum a_2 {
    PREFER_ARGB_8888(Bitmap.Config.ARGB_8888);

    public final Bitmap.Config config;

    a_2(final Bitmap.Config config) {
        this.config = config;
    }
}
