package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.view.components.recurring.RecurringSpinnerItem;

/**
 * Spinner adapter for recurring frequencies. The layout's root must be a TextView: it shows the
 * description (the dropdown adds the detail) with the item's icon in the item's colour.
 */
public class ImageAndSpinnerAndButtonRecurringEntityAdapter extends ArrayAdapter<RecurringSpinnerItem> {

    public ImageAndSpinnerAndButtonRecurringEntityAdapter(Context context, int textViewResId, List<RecurringSpinnerItem> objects) {
        super(context, textViewResId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecurringSpinnerItem item = getItem(position);
        // The closed spinner leaves out the detail line.
        return bind(super.getView(position, convertView, parent), item.getRecurringFrequencyDescription(),
                null, item.getRecurringFrequencyImage(), item.getRecurringColor());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        RecurringSpinnerItem item = getItem(position);
        return bind(super.getDropDownView(position, convertView, parent), item.getRecurringFrequencyDescription(),
                item.getRecurringFrequencyDetailDescription(), item.getRecurringFrequencyImage(), item.getRecurringColor());
    }

    /**
     * Shared by the spinner item adapters: text, optional detail line, and the icon (drawable
     * resource) tinted with the colour resource.
     */
    static View bind(View view, String text, String detail, Integer imageRes, Integer colorRes) {
        TextView textView = (TextView) view;
        Context context = view.getContext();
        // With a detail, the text is built as HTML so the detail sits on a second, smaller line.
        textView.setText(detail == null ? text : StringUtil.fromHtml(text + "<br/><small>" + detail + "</small>"));
        // imageRes and colorRes are unboxed here, so neither may be null. mutate() keeps the tint
        // from reaching other users of the same drawable.
        Drawable icon = ContextCompat.getDrawable(context, imageRes).mutate();
        int color = ContextCompat.getColor(context, colorRes);
        // SRC_ATOP paints the colour only over the icon's opaque pixels, keeping its shape.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // The icon goes at the left at its intrinsic size, replacing any other compound drawables.
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        textView.setTextColor(color);
        return view;
    }
}
