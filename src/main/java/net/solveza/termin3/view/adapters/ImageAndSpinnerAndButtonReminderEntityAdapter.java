/*
 * Fills the reminder spinner using the shared bind helper of the recurring frequency adapter. The
 * closed spinner shows only the "before" type description. Dropdown rows add the detail
 * description as a smaller second line, and both carry the tinted icon.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.solveza.termin3.view.components.reminder.ReminderSpinnerItem;

/**
 * Spinner adapter for the reminder "before" types; rows as in
 * ImageAndSpinnerAndButtonRecurringEntityAdapter.
 */
public class ImageAndSpinnerAndButtonReminderEntityAdapter extends ArrayAdapter<ReminderSpinnerItem> {

    public ImageAndSpinnerAndButtonReminderEntityAdapter(Context context, int textViewResId, List<ReminderSpinnerItem> objects) {
        super(context, textViewResId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReminderSpinnerItem item = getItem(position);
        // A null detail makes bind set the plain description without HTML.
        return ImageAndSpinnerAndButtonRecurringEntityAdapter.bind(super.getView(position, convertView, parent),
                item.getBeforeTypeDescription(), null, item.getBeforeTypeImage(), item.getReminderColor());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ReminderSpinnerItem item = getItem(position);
        // The non-null detail makes bind join both texts with a line break and a small tag and
        // render them as HTML.
        return ImageAndSpinnerAndButtonRecurringEntityAdapter.bind(super.getDropDownView(position, convertView, parent),
                item.getBeforeTypeDescription(), item.getBeforeTypeDetailDescription(), item.getBeforeTypeImage(), item.getReminderColor());
    }
}
