/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. The constructor reads a mode
 * bitmask, two ratios and an optional ancestor id from the styleable attributes into final fields.
 * onMeasure turns the incoming specs into a padding-free bounding box, may shrink that box to a
 * fraction of the referenced ancestor's size, then scales the drawable's intrinsic size into it.
 * It hands the result to ImageView.onMeasure as EXACTLY specs, and falls back to the original
 * specs when there is no drawable or its intrinsic size is unknown.
 */
package com.almevio.mamamookpop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags set means the drawable is fitted inside both bounds; one flag alone derives only
     * that dimension from the other.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * -1 means no reference ancestor, which skips the shrinking step in onMeasure.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference ancestor's size; both default to 1.0, and when both stay 1.0 the
     * reference ancestor is ignored.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read custom attrs
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 turns on height adjustment and bit 0x2 width adjustment, so a mode of 3 adjusts
        // both and 0 leaves plain ImageView measuring.
        int aspectRatioMode = typedArray.getInt(0, 0);
        adjustHeight = (aspectRatioMode & 0x1) == 0x1;
        adjustWidth = (aspectRatioMode & 0x2) == 0x2;
        referenceViewId = typedArray.getResourceId(2, -1);
        widthRatio = typedArray.getFloat(3, 1.0f);
        heightRatio = typedArray.getFloat(1, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // The spec size is taken as the available space before padding, so the scaled content plus
        // padding fits the offered size.
        double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)paddingWidth;
        double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)paddingHeight;

        // Shrink max width / max height based on size of referenced view.
        if (referenceViewId != -1 && (this.widthRatio != 1.0 || heightRatio != 1.0)) {
            // Only ancestors are searched, not siblings, and the loop stops at the first one whose
            // id matches.
            for (ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent()) {
                View referencedView = (View) vp;
                if (referencedView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = referencedView.getLayoutParams();
                    if (lp != null) {
                        double width, height;
                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured width. Example: width 400, widthRatio 0.5, horizontal padding
                        // 20 gives a bound of 180.
                        if (lp.width > 0)
                            width = lp.width * widthRatio;
                        else
                            width = referencedView.getMeasuredWidth() * widthRatio;
                        width -= paddingWidth;
                        if (lp.height > 0)
                            height = lp.height * heightRatio;
                        else
                            height = referencedView.getMeasuredHeight() * heightRatio;
                        height -= paddingHeight;
                        // The reference can only tighten the bounds; a non-positive result, or one
                        // larger than the spec allows, leaves the bound unchanged.
                        if (width > 0.0f) {
                            if (maxWidth > width)
                                maxWidth = width;
                        }
                        if (height > 0.0f) {
                            if (maxHeight > height)
                                maxHeight = height;
                        }
                    }
                    break;
                }
            }
        }

        // Get image intrinsic size.
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            // If we are adjusting width AND height, we need to take both into account.
            if (adjustHeight && adjustWidth) {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();

                if (imageWidth > 0.0 && imageHeight > 0.0) {
                    double scaledWidth = 0.0;
                    double scaledHeight = 0.0;
                    // The smaller factor keeps both sides inside the box. Example: bounds 300x200
                    // and a 600x300 image give factors 0.5 and 0.667, so scale 0.5 and content
                    // 300x150.
                    double scale = Math.min(Math.abs(maxWidth / imageWidth), Math.abs(maxHeight / imageHeight));
                    scaledWidth = imageWidth * scale;
                    scaledHeight = imageHeight * scale;

                    // Round the sizes to minimize discrepancies due to rounding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double imageWidth = drawable.getIntrinsicWidth();
                if (imageWidth > 0.0) {
                    double imageHeight = drawable.getIntrinsicHeight();
                    double scaledWidth = maxWidth;
                    // Width stays as the parent offered it and height follows the image ratio.
                    // Example: maxWidth 300 and a 600x400 image give a height of 200 plus vertical
                    // padding.
                    double scaledHeight = scaledWidth * imageHeight / imageWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0.0) {
                    double imageWidth = drawable.getIntrinsicWidth();
                    double scaledHeight = maxHeight;
                    // Height stays as offered and width follows the ratio. Example: maxHeight 200
                    // and a 600x400 image give a width of 300 plus horizontal padding.
                    double scaledWidth = scaledHeight * imageWidth / imageHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
