/*
 * Gets the app's label. getDefaultColor returns the label's string resource id from the
 * application info, and getLabel turns such an id into text, loading the label through the package
 * manager when the id is 0.
 */
package com.almevio.mamamookpop;

import android.content.Context;

/**
 * The app's label, used when a share has no track text.
 */
public final class ThemeColors
{
    private ThemeColors()
    {
    }

    /**
     * The string resource id of the app label, or 0 if the label is not a resource.
     */
    public static int getDefaultColor(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes)
    {
        if (labelRes != 0)
        {
            return context.getString(labelRes);
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
