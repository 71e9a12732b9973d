/*
 * Static helpers that read a context's theme. resolveResourceId and resolveColor resolve one
 * attribute through Theme.resolveAttribute. getTextColor and getInactiveColor read a text colour
 * attribute of a themed context, such as one from getThemedContext, and fall back to a fixed
 * colour when the theme lacks it.
 */
package com.almevio.mamamookpop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme, for tinting the music controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 if it is unset.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();

        // With resolveRefs true, references are followed, so the id belongs to the final resource.
        if (context.getTheme().resolveAttribute(attr, typedValue, true))
        {
            return typedValue.resourceId;
        }

        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        // Wraps the context so that obtainStyledAttributes reads the given theme instead of the
        // context's own.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a (toolbar) theme.
     */
    public static int getTextColor(Context themedContext)
    {
        return getThemeTextColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * A dimmed colour for controls that are off: the theme's secondary text colour, or the active
     * colour at half its alpha when the theme has none.
     */
    public static int getInactiveColor(Context themedContext, int activeColor)
    {
        // Keeps the RGB bits and halves the alpha: 0xFF336699 becomes 0x7F336699, since 255 / 2 =
        // 127.
        int halfAlpha = (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
        return getThemeTextColor(themedContext, android.R.attr.textColorSecondary, halfAlpha);
    }

    /**
     * The colour value of a theme attribute, or 0 if it is unset.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, typedValue, true))
        {
            return 0;
        }

        // A colour literal in the theme is returned as it is. A reference to a colour resource is
        // loaded below, and anything else with no resource id gives 0.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return typedValue.data;
        }

        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : 0;
    }

    private static int getThemeTextColor(Context themedContext, int attr, int defaultColor)
    {
        TypedArray typedArray = themedContext.obtainStyledAttributes(new int[] { attr });
        // A state list also covers plain colours; its default colour is the one used for no
        // special state.
        ColorStateList colors = typedArray.getColorStateList(0);
        // The typed array is recycled as soon as the value has been read.
        typedArray.recycle();

        // colors is null when the theme does not define the attribute, and then the caller's
        // fallback is used.
        return colors != null ? colors.getDefaultColor() : defaultColor;
    }
}
