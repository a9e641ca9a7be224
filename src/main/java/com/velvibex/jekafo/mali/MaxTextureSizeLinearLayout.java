/*
 * Layout that records the GPU texture size limit from its first draw into the static TextureSize
 * fields, then stops drawing itself.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Linear layout that reads the texture size in onDraw() and stores
 *  it in TextureSize.maxWidth and TextureSize.maxHeight. */
public class MaxTextureSizeLinearLayout  extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; clearing this flag makes the first draw call it.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
                TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Only the first draw is measured; if it was software-rendered the stored limits stay
        // unchanged.
        setWillNotDraw(true);
    }
}
