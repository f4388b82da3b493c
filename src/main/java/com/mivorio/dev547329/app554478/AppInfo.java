/*
 * Static helpers that read app-wide facts from a Context: the theme accent colour comes through
 * ThemeUtils and the launcher label through the package manager. Neither value is cached, so each
 * call reads it again.
 */
package com.mivorio.dev547329.app554478;

import android.content.Context;

/**
 * Facts about the app that the screens show or share.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app theme's accent colour (colorAccent). */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, as the launcher shows it. The screens pass their accent colour along; the
     * name does not depend on it.
     */
    public static String getAppName(Context context, int accentColor) {
        // loadLabel returns a CharSequence, and toString turns any styled label into a plain
        // String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
