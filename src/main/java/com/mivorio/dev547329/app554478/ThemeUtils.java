/*
 * Reads values from a context's theme. getThemeResId resolves an attribute to a resource id, and
 * getThemedContext lays an extra theme over a context. The colour getters all go through getColor,
 * which reads one attribute and falls back to a given value.
 */
package com.mivorio.dev547329.app554478;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme or style resource an attribute of the context's theme names; 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour; black when it has none. */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour an attribute of the theme holds; 0 (transparent) when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    // A colour state list gives its default colour.
    private static int getColor(Context context, int attr, int fallback) {
        // The one-entry array puts the attribute at index 0, resolved against the context's theme.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // recycle hands the TypedArray back for reuse, so it runs in finally even if getColor
            // throws.
            values.recycle();
        }
    }
}
