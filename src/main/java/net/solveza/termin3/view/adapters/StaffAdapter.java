package net.solveza.termin3.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.StaffItem;

/**
 * Provide views to RecyclerView with data from the staff list.
 */
public class StaffAdapter extends RecyclerView.Adapter<StaffAdapter.ViewHolder> {

    private static final String TAG = LogUtil.calculateTag(StaffAdapter.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(StaffAdapter.class);

    /**
     * lUser is the caller's list and filter() changes it in place. lUserCopy is the fixed search
     * source taken at construction.
     */
    private List<StaffEntity> lUser;
    private List<StaffEntity> lUserCopy;
    private ViewHolder viewHolder;

    /**
     * Constructor
     * @param activity
     * @param pStaffEntity
     */
    public StaffAdapter(Activity activity, List<StaffEntity> pStaffEntity) {
        lUser = pStaffEntity;
        // Staff added to the caller's list after this point are dropped by the next filter.
        lUserCopy = new ArrayList<>(pStaffEntity);
    }

    /**
     * Create new views (invoked by the layout manager)
     *
     * @param parent parent ViewGroup
     * @param viewType
     * @return View holder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create new views
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_staff_item_holder, parent, false);
        viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    /**
     * Replace the contents of a views (invoked by the layout manager)
     *
     * @param holder holder of the view
     * @param position Position in the adapter list
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes the current, possibly filtered, lUser.
        holder.staffItem.setData(lUser.get(position));
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     *
     * @return Number of elements in adapter array
     */
    @Override
    public int getItemCount() {
        return lUser.size();
    }

    /**
     * Return the item from the position
     *
     * @param position
     * @return
     */
    public StaffEntity getItemAt(int position) {
        return lUser.get(position);
    }

    /**
     * Filter the adapter
     * @param text
     */
    public void filter(String text) {
        // A null text throws. Empty text brings back the full snapshot.
        if(!text.isEmpty() && !text.equals("")) {
            LogUtil.log(debug, TAG, "Search text: " + text);
            ArrayList<StaffEntity> result = new ArrayList<StaffEntity>();
            text = text.toLowerCase();
            for(StaffEntity item: lUserCopy){
                // A case-insensitive substring match on the name only, so "ann" matches "Johanna".
                // A null name throws.
                if(item.getName().toLowerCase().contains(text)) {
                    result.add(item);
                }
            }
            // The list is refilled in place so the caller keeps a valid reference.
            lUser.clear();
            lUser.addAll(result);
        } else {
            LogUtil.log(debug, TAG, "Search text empty: " + text);
            lUser.clear();
            lUser.addAll(lUserCopy);
        }
        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context context;
        StaffItem staffItem;


        /**
         * Constructor
         * @param itemView
         */
        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The inflated root must be a StaffItem. Its click listener is this holder, whose
            // onClick does nothing.
            staffItem = (StaffItem) itemView;
            staffItem.setOnClickListener(this);
        }

        /**
         * On click
         * @param v
         */
        @Override
        public void onClick(View v) {
        }

    }
}
