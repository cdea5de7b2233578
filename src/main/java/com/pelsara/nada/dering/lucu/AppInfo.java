package com.pelsara.nada.dering.lucu;

import android.content.Context;

/** The app's name, the fallback text when a screen shares. */
public final class AppInfo
{
    private AppInfo()
    {
    }

    public static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId)
    {
        return context.getString(appNameId);
    }
}
