/*
 * Resolves theme attributes to resource ids or colours, so a caller can wrap a context in the
 * theme an attribute names, read its primary text colour and dim it.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

// colours of the controls, derived from the theme an attribute points to
public final class ThemeUtils {
    // the resource id the attribute refers to, 0 if unset
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    // the colour for inactive indicators: the given colour at half its alpha
    public static int getDimmedColor(Context themedContext, int color) {
        // Integer division rounds down: an opaque colour with alpha 255 becomes alpha 127 and one
        // at 128 becomes 64, while RGB stays.
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference to a colour or selector resource yields its default colour, and an inline
        // colour literal is taken from data; an unresolved attribute returns 0, transparent black.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }
}
