/*
 * An ArrayAdapter of ServiceEntity items for a spinner. It draws each item as a row with a
 * coloured short-code badge, the service name and a duration in minutes. getView hands off to
 * getCustomView, which uses the closed-spinner layout, while getDropDownView does the same work
 * with the dropdown layout. Both reuse a recycled row by reading the ViewHolder kept in its tag.
 * Both also recolour the badge's GradientDrawable background from the entity's colour string.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;

public class ImageAndSpinnerAndButtonServiceEntityAdapter extends ArrayAdapter<ServiceEntity> {

    /**
     * Kept only to reach the layout inflater service in both row methods.
     */
    private Context context;

    /**
     * Constructor
     *
     * @param context        the current context
     * @param textViewResId  the layout ID for a TextView, if the Spinner relies on the default
     *                       ArrayAdapter<String>. Pass 0 if the Spinner
     *                       was configured to use a separate adapter.
     * @param objects The objects to represent in the Spinner.
     */
    public ImageAndSpinnerAndButtonServiceEntityAdapter(
            Context context, int textViewResId, List objects) {
        // Both view methods are overridden, so the resource id passed here does not choose the
        // layout of any row drawn by this class.
        super(context, textViewResId, objects);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        View mySpinner = cnvtView;
        ViewHolder holder;
        ServiceEntity serviceEntity = getItem(position);
        // The first time a row slot is used, it is inflated and its holder is stored in the tag. A
        // recycled row must carry such a holder in its tag, or the cast below fails.
        if(mySpinner == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_* attributes on the root of the inflated layout are
            // not applied.
            mySpinner = inflater.inflate(R.layout.component_spinner_service_item_dropdown, null);
            holder = new ViewHolder(mySpinner);
            mySpinner.setTag(holder);
        }
        else {
            holder = (ViewHolder)mySpinner.getTag();
        }

        holder.serviceNameSchortcut.setText(serviceEntity.getShortcut());
        holder.serviceName.setText(serviceEntity.getName());
        // The Integer-like duration must not be null. A value of 30 is shown as "30m".
        holder.serviceDuration.setText(serviceEntity.getDurationMin().toString() + "m");

        // The badge background must be a GradientDrawable, or a drawable whose current state is
        // one. Anything else fails this cast. mutate() gives this row its own drawable state, so
        // the colour set here does not reach the other rows' badges.
        GradientDrawable gd = (GradientDrawable) holder.serviceNameSchortcut.getBackground().mutate().getCurrent();
        // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; any string it cannot parse
        // throws IllegalArgumentException.
        gd.setColor(Color.parseColor(serviceEntity.getColor()));
        float radii = 12f;
        // setCornerRadii takes an x and a y radius for each of the four corners, starting at
        // top-left and going clockwise, hence eight values of 12 px.
        gd.setCornerRadii(new float[]{radii, radii, radii, radii, radii, radii, radii, radii});
        // A 2 px border in the fill colour. A dash width and gap of 0 give a solid line.
        gd.setStroke(2, Color.parseColor(serviceEntity.getColor()), 0f, 0f);

        return mySpinner;
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        // The closed spinner shows the same three fields as the dropdown, through getCustomView.
        return getCustomView(pos, cnvtView, prnt);
    }

    /**
     * Same steps as getDropDownView, but it inflates the closed-spinner layout
     * component_spinner_service_item.
     */
    public View getCustomView(int position, View convertView,
                              ViewGroup parent) {
        View mySpinner = convertView;
        ViewHolder holder;
        ServiceEntity serviceEntity = getItem(position);
        if(mySpinner == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mySpinner = inflater.inflate(R.layout.component_spinner_service_item, null);
            holder = new ViewHolder(mySpinner);
            mySpinner.setTag(holder);
        }
        else {
            holder = (ViewHolder)mySpinner.getTag();
        }

        holder.serviceNameSchortcut.setText(serviceEntity.getShortcut());
        holder.serviceName.setText(serviceEntity.getName());
        holder.serviceDuration.setText(serviceEntity.getDurationMin().toString() + "m");

        GradientDrawable gd = (GradientDrawable) holder.serviceNameSchortcut.getBackground().mutate().getCurrent();
        gd.setColor(Color.parseColor(serviceEntity.getColor()));
        float radii = 12f;
        gd.setCornerRadii(new float[]{radii, radii, radii, radii, radii, radii, radii, radii});
        gd.setStroke(2, Color.parseColor(serviceEntity.getColor()), 0f, 0f);

        return mySpinner;
    }

    /**
     * A non-static inner class, so each holder also keeps a reference to its adapter.
     */
    public class ViewHolder {
        @BindView(R.id.id_c_tv_service_item_short_desc) TextView serviceNameSchortcut;
        @BindView(R.id.id_c_tv_service_item_service_name) TextView serviceName;
        @BindView(R.id.id_c_tv_service_item_time) TextView serviceDuration;

        public ViewHolder(View view) {
            // Fills the three @BindView fields from the row by their ids. It must run before any
            // field is read.
            ButterKnife.bind(this, view);
        }
    }

}
