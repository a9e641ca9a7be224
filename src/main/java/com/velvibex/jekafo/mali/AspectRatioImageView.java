package com.velvibex.jekafo.mali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, R.styleable.AspectRatioImageView, i, 0);
        boolean flag;
        boolean flag1;
        int j;
        // Attribute 0 is a set of flags: bit 1 enables width adjustment and bit 2 enables height
        // adjustment. A value of 3 sets both, and a missing attribute reads as 0, which sets
        // neither.
        if((typedarray.getInt(0, 0) & 1) == 1)
            flag = true;
        else
            flag = false;
        adjustWidth = flag;
        if((typedarray.getInt(0, 0) & 2) == 2)
            flag1 = true;
        else
            flag1 = false;
        adjustHeight = flag1;
        // Holds -1 when no ancestor id is given, which turns off the ancestor limit in onMeasure.
        j = typedarray.getResourceId(1, -1);
        parentId = j;
        // Both ratios default to 1.0. The ancestor limit applies only when at least one ratio
        // differs from 1.0.
        double d = typedarray.getFloat(2, 1.0F);
        widthRatio = d;
        d = typedarray.getFloat(3, 1.0F);
        heightRatio = d;
        // Recycled only after all four reads, because the array must not be touched afterwards.
        typedarray.recycle();
    }

    protected void onMeasure(int i, int j)
    {
        int k = android.view.View.MeasureSpec.getMode(i);
        int l = android.view.View.MeasureSpec.getMode(j);
        k = android.view.View.MeasureSpec.getSize(i);
        l = android.view.View.MeasureSpec.getSize(j);
        k = getPaddingLeft();
        int i1 = getPaddingRight();
        l = getPaddingTop();
        int j1 = getPaddingBottom();
        // d and d1 are the content width and height, taken as the spec size minus padding whatever
        // the spec mode is.
        double d = android.view.View.MeasureSpec.getSize(i) - (k + i1);
        double d1 = android.view.View.MeasureSpec.getSize(j) - (l + j1);
        if(parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Limit the available size to a fraction of the ancestor with the configured id.
            Object obj = (View)getParent();
            // Walks up to the first ancestor with the matching id, or to the root. The walk stops
            // at that match even when it has no layout params.
            do
            {
                if(obj == null)
                    break;
                if(((View) (obj)).getId() == parentId)
                {
                    ViewGroup.LayoutParams layoutparams = ((View) (obj)).getLayoutParams();
                    if(layoutparams != null)
                    {
                        double d2;
                        // Only a fixed positive width is used directly. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those cases fall back to the measured
                        // width. Example: 400 wide × 0.5 − padding 20 gives a limit of 180.
                        if(layoutparams.width > 0)
                            d2 = (double)layoutparams.width * widthRatio - (double)(k + i1);
                        else
                            d2 = (double)((View) (obj)).getMeasuredWidth() * widthRatio - (double)(k + i1);
                        double d3;
                        if(layoutparams.height > 0)
                            d3 = (double)layoutparams.height * heightRatio - (double)(l + j1);
                        else
                            d3 = (double)((View) (obj)).getMeasuredHeight() * heightRatio - (double)(l + j1);
                        // These limits only ever shrink the space, and a limit of zero or less is
                        // ignored.
                        if(d2 > 0.0D && d > d2)
                            d = d2;
                        if(d3 > 0.0D && d1 > d3)
                            d1 = d3;
                    }
                    break;
                }
                obj = ((View) (obj)).getParent() instanceof View ? (View)((View) (obj)).getParent() : null;
            } while(true);
        }
        Object obj = getDrawable();
        if(obj != null)
        {
            // Fits both axes with one uniform scale. Example: 300×200 of space and a 100×100
            // drawable give min(3, 2) = 2, so the result is exactly 200×200 plus padding.
            if(adjustWidth && adjustHeight)
            {
                double d4 = ((Drawable) (obj)).getIntrinsicWidth();
                double d5 = ((Drawable) (obj)).getIntrinsicHeight();
                // A drawable with no intrinsic size falls back to default measuring.
                if(d4 > 0.0D && d5 > 0.0D)
                {
                    d = Math.abs(d / d4);
                    d1 = Math.abs(d1 / d5);
                    d = Math.min(d, d1);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    i = (int)(0.5D + d4 * d) + k + i1;
                    j = (int)(0.5D + d5 * d) + l + j1;
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(i, 0x40000000), android.view.View.MeasureSpec.makeMeasureSpec(j, 0x40000000));
                } else
                {
                    super.onMeasure(i, j);
                }
            } else
            if(adjustWidth)
            {
                double d6 = ((Drawable) (obj)).getIntrinsicWidth();
                if(d6 > 0.0D)
                {
                    // The height follows the drawable's aspect at the available width; the width
                    // spec passes through unchanged. Example: 400 wide with a 200×100 drawable
                    // gives a height of 200.
                    d1 = ((Drawable) (obj)).getIntrinsicHeight() * d / d6;
                    j = (int)(0.5D + d1) + l + j1;
                    super.onMeasure(i, android.view.View.MeasureSpec.makeMeasureSpec(j, 0x40000000));
                } else
                {
                    super.onMeasure(i, j);
                }
            } else
            if(adjustHeight)
            {
                double d7 = ((Drawable) (obj)).getIntrinsicHeight();
                if(d7 > 0.0D)
                {
                    // This mirrors the width case. Example: 100 tall with a 200×100 drawable gives
                    // a width of 200, and the height spec is kept.
                    d = ((Drawable) (obj)).getIntrinsicWidth() * d1 / d7;
                    i = (int)(0.5D + d) + k + i1;
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(i, 0x40000000), j);
                } else
                {
                    super.onMeasure(i, j);
                }
            } else
            {
                super.onMeasure(i, j);
            }
        } else
        {
            super.onMeasure(i, j);
        }
    }
}
