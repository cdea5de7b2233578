package com.pelsara.nada.dering.lucu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library: it loads no ad and shows nothing. The screens call it where their
 * content ad would load and refresh.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /** Loads nothing; the layout (which may be null) stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    public static void refresh()
    {
    }
}
