/*
 * Reads colours and style ids from a context's theme. The toolbar helpers apply these reads to a
 * themed context, such as one built with createThemedContext.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute names, following a colour resource reference. */
    static int resolveColorAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute or at
        // a resource ends at the final value.
        context.getTheme().resolveAttribute(attr, value, true);
        // A literal colour arrives directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the resolved resource is read as a colour state list and its default colour
        // used. When neither applies the result is 0, which is also the value of fully transparent
        // black.
        return value.resourceId != 0 ? context.getColorStateList(value.resourceId).getDefaultColor() : 0;
    }

    /** The style a theme attribute refers to, or 0 when it refers to none. */
    static int resolveResourceAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, giving 0; a literal,
        // non-resource value also carries resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The toolbar theme's primary text colour. */
    static int getToolbarColor(final Context themedContext) {
        return resolveColorAttr(themedContext, android.R.attr.textColorPrimary);
    }

    /** The toolbar theme's secondary text colour, or the primary when the theme gives none. */
    static int readSecondaryColor(final Context themedContext, final int primaryColor) {
        final int color = resolveColorAttr(themedContext, android.R.attr.textColorSecondary);
        // Here 0 counts as no colour, so a secondary colour of fully transparent black also falls
        // back to the primary.
        return color != 0 ? color : primaryColor;
    }
}
