/*
 * Robolectric measurement tests for AspectRatioImageView. view() builds one from XML attributes (a
 * mode, widthRatio and referenceView @id/recycler) around a GradientDrawable of a given intrinsic
 * size. measure() then offers AT_MOST specs, so the view may settle below the space offered.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String mode, String widthRatio, int imageWidth, int imageHeight)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        // setSize fixes the drawable's intrinsic size, and the ratio is taken from it.
        drawable.setSize(imageWidth, imageHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height)
    {
        // AT_MOST lets the view choose its own size within these bounds.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsDrawableRatio()
    {
        AspectRatioImageView view = view("1", "1.0", 600, 400);
        // 600x400 has height/width 2/3, so a width of 300 gives 300 * 2/3 = 200.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void referencedAncestorCapsBothSides()
    {
        // A 200x100 image in 300x300 would be 300x150; the ancestor (400 wide, ratio 0.5) caps the width at 200.
        AspectRatioImageView view = view("3", "0.5", 200, 100);
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the referenceView attribute, and the FrameLayout in between makes it a
        // grandparent rather than the direct parent.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);

        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void referenceThatIsNoAncestorLeavesTheSizeUncapped()
    {
        AspectRatioImageView view = view("3", "0.5", 200, 100);
        // As the activity's content, the view has no ancestor with id recycler, so no cap applies:
        // 300 * 100/200 = 150.
        activity.setContentView(view);

        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
