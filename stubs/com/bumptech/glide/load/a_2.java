// Stand-in for the shrunk image-loading library's decode format.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
