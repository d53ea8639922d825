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
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.ReminderItem;

/**
 * Provide views to RecyclerView with data from the reminder list.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {

    private static final String TAG = LogUtil.calculateTag(ReminderAdapter.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(ReminderAdapter.class);

    /**
     * lReminders is the caller's own list. filter() clears and refills it in place, so the caller
     * sees those changes too.
     */
    private List<ReminderEntity> lReminders;
    /**
     * This snapshot is taken once here. Entries added to the caller's list afterwards are not
     * searched and are lost on the next filter.
     */
    private List<ReminderEntity> lRemindersCopy;
    private ViewHolder viewHolder;

    /**
     * Constructor
     * @param activity
     * @param pReminderEntity
     */
    public ReminderAdapter(Activity activity, List<ReminderEntity> pReminderEntity) {
        lReminders = pReminderEntity;
        lRemindersCopy = new ArrayList<>(pReminderEntity);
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
                .inflate(R.layout.component_reminder_item_holder, parent, false);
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
        // position indexes the current, possibly filtered, contents of lReminders.
        holder.reminderItem.setData(lReminders.get(position));
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     *
     * @return Number of elements in adapter array
     */
    @Override
    public int getItemCount() {
        return lReminders.size();
    }

    /**
     * Return the item from the position
     *
     * @param position
     * @return
     */
    public ReminderEntity getItemAt(int position) {
        return lReminders.get(position);
    }

    /**
     * Filter the adapter
     * @param text
     */
    public void filter(String text) {
        // A null text throws here. Empty text restores the full snapshot.
        if(!text.isEmpty() && !text.equals("")) {
            LogUtil.log(debug, TAG, "Search text: " + text);
            ArrayList<ReminderEntity> result = new ArrayList<ReminderEntity>();
            text = text.toLowerCase();
            for(ReminderEntity item: lRemindersCopy){
                // Matches the recipient name, or the phone number with all whitespace removed. For
                // example, "+49 171 2" is compared as "+491712", so a query containing spaces
                // never matches a phone number. Null fields are skipped.
                if(
                    (item.getSnapRecipientName() != null && item.getSnapRecipientName().toLowerCase().contains(text)) ||
                    (item.getRecipientPhone() != null && item.getRecipientPhone().replaceAll("\\s+","").toLowerCase().contains(text))
                ) {
                    result.add(item);
                }
            }
            // Clearing and refilling keeps the same list instance that the caller also holds.
            lReminders.clear();
            lReminders.addAll(result);
        } else {
            LogUtil.log(debug, TAG, "Search text empty: " + text);
            lReminders.clear();
            lReminders.addAll(lRemindersCopy);
        }
        // A full refresh is used because the whole list may have changed.
        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context context;
        ReminderItem reminderItem;


        /**
         * Constructor
         * @param itemView
         */
        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The inflated root view must be a ReminderItem. Its click listener is this holder,
            // whose onClick does nothing.
            reminderItem = (ReminderItem) itemView;
            reminderItem.setOnClickListener(this);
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
