// Stand-in for the shrunk image-loading library's builder: holds the chosen decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    public a_2 g;
}
