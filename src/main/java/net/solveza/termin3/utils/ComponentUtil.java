package net.solveza.termin3.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Helpers for the custom view components.
 */
public class ComponentUtil {

    /**
     * Returns the attribute at index of the styleable as text (a boolean reads as "true" or
     * "false"), or null when it is not set.
     */
    public static String loadAttributes(Context context, AttributeSet attrs, int[] styleable, int index) {
        // recycle runs in finally, so the TypedArray is released even when getString throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable);
        try {
            return typedArray.getString(index);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Sets the colour of the query text and hint of every TextView inside the SearchView.
     */
    public static void changeSearchViewTextColor(SearchView searchView, int color) {
        changeTextColor(searchView, color);
    }

    /**
     * Walks the whole view tree, so the query field is found at any depth. TextView subclasses
     * such as EditText are matched too.
     */
    private static void changeTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
            ((TextView) view).setHintTextColor(color);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                changeTextColor(((ViewGroup) view).getChildAt(i), color);
            }
        }
    }
}
