package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import net.solveza.termin3.model.couchdb.entities.StaffEntity;

/**
 * Spinner adapter for staff. The layout's root must be a TextView; a row shows
 * StaffEntity.toString(), i.e. "name, position".
 */
public class ImageAndSpinnerAndButtonStaffEntityAdapter extends ArrayAdapter<StaffEntity> {

    /**
     * ArrayAdapter uses this resource for the closed spinner and, by default, the dropdown.
     */
    public ImageAndSpinnerAndButtonStaffEntityAdapter(Context context, int textViewResId, List<StaffEntity> objects) {
        super(context, textViewResId, objects);
    }
}
