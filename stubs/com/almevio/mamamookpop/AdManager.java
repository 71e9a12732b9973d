/*
 * Stand-in for the ad network, which is not part of this build. It shows no ad: it hides the ad
 * container and does nothing else.
 */
package com.almevio.mamamookpop;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadAd(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh()
    {
    }
}
