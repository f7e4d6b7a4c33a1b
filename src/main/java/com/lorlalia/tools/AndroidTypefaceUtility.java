/*
 * Applies one font to every TextView of a view tree by walking its ViewGroups depth first; the
 * font is loaded from the assets on the first call and kept in a static field for all later calls.
 */
package com.lorlalia.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView of a view tree the app's font, loaded once from the assets.
 */
public class AndroidTypefaceUtility
{
    private static final String FONT_PATH = "fonts/Muli_Light.ttf";

    /**
     * Stays null until the first setGenericFont call, so only that first call needs the context's
     * assets.
     */
    private static Typeface mGenericFont = null;

    public static void setGenericFont(Context context, View view)
    {
        if (mGenericFont == null)
        {
            mGenericFont = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        }
        setFont(view);
    }

    private static void setFont(View view)
    {
        // A TextView is styled and not descended into; any other view that is not a ViewGroup is
        // left as it is.
        if (view instanceof TextView)
        {
            ((TextView) view).setTypeface(mGenericFont);
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                setFont(group.getChildAt(i));
            }
        }
    }
}
