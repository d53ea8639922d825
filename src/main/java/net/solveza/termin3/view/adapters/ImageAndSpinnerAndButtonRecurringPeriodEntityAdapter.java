/*
 * Fills the recurring-period spinner using the shared bind helper of the recurring frequency
 * adapter. The closed spinner and the dropdown get the same single line, the period description,
 * with the item's icon tinted in the item's colour.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.solveza.termin3.view.components.recurring.RecurringPeriodSpinnerItem;

/**
 * Spinner adapter for the recurring period (forever, until date, counter); rows as in
 * ImageAndSpinnerAndButtonRecurringEntityAdapter.
 */
public class ImageAndSpinnerAndButtonRecurringPeriodEntityAdapter extends ArrayAdapter<RecurringPeriodSpinnerItem> {

    public ImageAndSpinnerAndButtonRecurringPeriodEntityAdapter(Context context, int textViewResId, List<RecurringPeriodSpinnerItem> objects) {
        super(context, textViewResId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecurringPeriodSpinnerItem item = getItem(position);
        // ArrayAdapter first inflates or recycles the TextView and writes the item's toString;
        // bind then replaces that text and sets the tinted icon.
        return ImageAndSpinnerAndButtonRecurringEntityAdapter.bind(super.getView(position, convertView, parent),
                item.getRecurringPeriodDescription(), null, item.getRecurringPeriodImage(), item.getRecurringPeriodColor());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        RecurringPeriodSpinnerItem item = getItem(position);
        // The detail is null here too, so dropdown rows keep the same single line as the closed
        // spinner.
        return ImageAndSpinnerAndButtonRecurringEntityAdapter.bind(super.getDropDownView(position, convertView, parent),
                item.getRecurringPeriodDescription(), null, item.getRecurringPeriodImage(), item.getRecurringPeriodColor());
    }
}
