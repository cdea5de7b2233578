package com.pelsara.nada.dering.lucu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes: the toolbar theme (R.attr.toolbar_theme) and its colours. */
public final class ThemeAttrs
{
    private ThemeAttrs()
    {
    }

    /** The resource an attribute of the context's theme points at; 0 when it is not set. */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, used for active controls. */
    public static int getPrimaryColor(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, used for inactive indicators; fallback when unset. */
    public static int getSecondaryColor(Context context, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    public static int getColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
