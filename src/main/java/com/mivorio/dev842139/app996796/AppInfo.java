/*
 * Static helpers that read the theme's accent color and the app's display name from a given
 * Context's resources.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;

public final class AppInfo {
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    // the app's display name; the colour is not needed for it
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
