// Stand-in for the shrunk image-loading library's configuration module interface.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
