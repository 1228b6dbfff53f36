/*
 * Looks up colors and resource ids in a context's current theme. The color helpers all go through
 * getColor, which reads a single attribute and uses a fallback when the theme gives none.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    static int getColorAttrValue(Context context, int attr)
    {
        return getColor(context, attr, 0);
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // resourceId is also 0 when the attribute resolves to a literal value rather than a
        // resource.
        return value.resourceId;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    static int getSecondaryTextColor(Context context, int fallback)
    {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        // A one-element attribute array, so the value sits at index 0. The recycle in finally
        // returns the TypedArray even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            values.recycle();
        }
    }
}
