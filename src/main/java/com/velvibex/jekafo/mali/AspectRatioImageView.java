/*
 * Sizes an image view to keep its drawable's proportions. The constructor reads the adjust flags,
 * ancestor id and ratios once. onMeasure uses them to find the available content size, optionally
 * caps it by a fraction of a named ancestor, then scales the drawable's intrinsic size and passes
 * EXACTLY specs to ImageView.onMeasure. It falls back to the incoming specs when there is no
 * drawable, no adjust flag or a non-positive intrinsic size.
 */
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

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a set of flags: bit 1 enables width adjustment and bit 2 enables height
        // adjustment. A value of 3 sets both, and a missing attribute reads as 0, which sets
        // neither.
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        // A value of -1 means no ancestor limit. onMeasure also skips the ancestor search when
        // both ratios stay at their default of 1.0, even if an id is set.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1.0F);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1.0F);
        attributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        // The content width and height are taken as the spec size minus padding whatever the spec
        // mode is.
        double width = MeasureSpec.getSize(widthMeasureSpec) - (paddingLeft + paddingRight);
        double height = MeasureSpec.getSize(heightMeasureSpec) - (paddingTop + paddingBottom);
        if(parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Limit the available size to a fraction of the ancestor with the configured id.
            View ancestor = (View)getParent();
            // Walks up from the direct parent until it finds a view with parentId; a parent that
            // is not a View ends the walk with no limit applied.
            do
            {
                if(ancestor == null)
                    break;
                if(ancestor.getId() == parentId)
                {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if(layoutParams != null)
                    {
                        double maxWidth;
                        // A positive fixed layout width is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width. For
                        // example, a width of 400 with widthRatio 0.5 and padding of 10 on each
                        // side gives a cap of 180.
                        if(layoutParams.width > 0)
                            maxWidth = layoutParams.width * widthRatio - (paddingLeft + paddingRight);
                        else
                            maxWidth = ancestor.getMeasuredWidth() * widthRatio - (paddingLeft + paddingRight);
                        double maxHeight;
                        if(layoutParams.height > 0)
                            maxHeight = layoutParams.height * heightRatio - (paddingTop + paddingBottom);
                        else
                            maxHeight = ancestor.getMeasuredHeight() * heightRatio - (paddingTop + paddingBottom);
                        // Caps only ever shrink the size. A cap that is zero or negative, as when
                        // the ancestor's measured size is still 0, is ignored.
                        if(maxWidth > 0.0D && width > maxWidth)
                            width = maxWidth;
                        if(maxHeight > 0.0D && height > maxHeight)
                            height = maxHeight;
                    }
                    // The walk stops at the first matching ancestor, even when that ancestor has
                    // no layout params.
                    break;
                }
                ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            } while(true);
        }
        Drawable drawable = getDrawable();
        if(drawable != null)
        {
            if(adjustWidth && adjustHeight)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if(drawableWidth > 0.0D && drawableHeight > 0.0D)
                {
                    double widthScale = Math.abs(width / drawableWidth);
                    double heightScale = Math.abs(height / drawableHeight);
                    // The smaller scale makes the drawable fit in both directions. For example, an
                    // available 300x200 with a 100x50 drawable gives scales of 3 and 4, so the
                    // scale is 3 and the content size is 300x150 before padding is added.
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    int measuredWidth = (int)(0.5D + drawableWidth * scale) + paddingLeft + paddingRight;
                    int measuredHeight = (int)(0.5D + drawableHeight * scale) + paddingTop + paddingBottom;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            if(adjustWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                if(drawableWidth > 0.0D)
                {
                    // The width spec is passed on unchanged, so an ancestor cap here affects only
                    // the derived height; a 100x50 drawable at width 300 gives a height of 150.
                    height = drawable.getIntrinsicHeight() * width / drawableWidth;
                    int measuredHeight = (int)(0.5D + height) + paddingTop + paddingBottom;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            if(adjustHeight)
            {
                double drawableHeight = drawable.getIntrinsicHeight();
                if(drawableHeight > 0.0D)
                {
                    // Mirror of the width case: a 100x50 drawable at height 200 gives a width of
                    // 400, while the height spec is passed on unchanged.
                    width = drawable.getIntrinsicWidth() * height / drawableHeight;
                    int measuredWidth = (int)(0.5D + width) + paddingLeft + paddingRight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
