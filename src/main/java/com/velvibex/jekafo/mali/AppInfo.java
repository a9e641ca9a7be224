/*
 * Static helpers that read facts about the running app from a Context: its version name, accent
 * colour and label. The private constructor stops instances.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {

    private AppInfo() {
    }

    /** The version name from the installed package, or "" when the package cannot be read. */
    static String getVersionName(final Context context) {
        try {
            // Flag 0 asks only for the basic package info, from which versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The theme's accent colour. */
    static int getAccentColor(final Context context) {
        // Resolved from the current theme through ThemeUtils on each call, not cached.
        return ThemeUtils.resolveColorAttr(context, android.R.attr.colorAccent);
    }

    /** The app's label, named when there is nothing else to describe. */
    static String getLabel(final Context context, final int themeColor) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
