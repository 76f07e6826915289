package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The context theme's colour for attr (e.g. R.attr.colorPrimary), 0 if none. */
    public static int getColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, 0);
    }

    /** The style resource that attr (e.g. R.attr.toolbar_theme) points to, 0 if none. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A new theme: the context's theme with the style resId applied over it. */
    public static Resources.Theme resolveTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The text colour the theme puts on the toolbar (its android:textColorPrimary), white if none. */
    public static int getInverseColor(Resources.Theme theme) {
        return theme != null ? readColor(theme, android.R.attr.textColorPrimary, Color.WHITE) : Color.WHITE;
    }

    /**
     * The inactive version of color: color blended 50/50 with the theme's colorPrimary, or color at
     * half alpha when the theme has no colorPrimary.
     */
    public static int getBlendedColor(Resources.Theme theme, int color) {
        int primary = theme != null ? readColor(theme, R.attr.colorPrimary, 0) : 0;
        if (primary == 0)
            return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
        return Color.argb((Color.alpha(color) + Color.alpha(primary)) / 2,
                (Color.red(color) + Color.red(primary)) / 2,
                (Color.green(color) + Color.green(primary)) / 2,
                (Color.blue(color) + Color.blue(primary)) / 2);
    }

    private static int readColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } catch (RuntimeException e) {
            // The attribute holds something other than a colour
            return defaultColor;
        } finally {
            a.recycle();
        }
    }
}
