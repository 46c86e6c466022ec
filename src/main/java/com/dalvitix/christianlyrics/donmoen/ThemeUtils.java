/*
 * Resolves attributes against a context's theme and builds standalone themes from a style
 * resource, so that a theme's primary text colour can be read.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads themes: a theme attribute's resource and a theme's primary text colour.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource; an attribute holding a literal value leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Creates a fresh theme from the context's resources and forces the style's values onto it;
     * the context's own theme is left unchanged.
     */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary (black when it has none).
     */
    public static int getTextColor(Resources.Theme theme) {
        return getTextColorOrDefault(theme, Color.BLACK);
    }

    public static int getTextColorOrDefault(Resources.Theme theme, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the TypedArray to the framework's pool even when
            // reading the colour throws.
            values.recycle();
        }
    }
}
