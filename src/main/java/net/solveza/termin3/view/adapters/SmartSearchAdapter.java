/*
 * A RecyclerView adapter for TerminEntity search results. Each row is a SmartSearchItem view that
 * receives its entity in onBindViewHolder. The caller's list is held by reference without a copy,
 * so changes made to it by the caller appear after a notify call on this adapter.
 */
package net.solveza.termin3.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.SmartSearchItem;

public class SmartSearchAdapter extends RecyclerView.Adapter<SmartSearchAdapter.ViewHolder> {

    private static final String TAG = LogUtil.calculateTag(SmartSearchAdapter.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(SmartSearchAdapter.class);

    private List<TerminEntity> lSmartSearch;
    /**
     * Holds only the most recently created holder, replaced on each onCreateViewHolder call.
     */
    private ViewHolder viewHolder;

    public SmartSearchAdapter(Activity activity, List<TerminEntity> pTerminEntity) {
        lSmartSearch = pTerminEntity;
    }

    @Override
    public SmartSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create new views
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_smart_search_item_holder, parent, false);
        viewHolder = new SmartSearchAdapter.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SmartSearchAdapter.ViewHolder holder, int position) {
        // Recycled holders are rebound here, so every visible field must be set from the model on
        // each call.
        holder.smartSearchItem.setModel(lSmartSearch.get(position));
    }

    @Override
    public int getItemCount() {
        return lSmartSearch.size();
    }

    /**
     * Return the item from the position
     *
     * @param position
     * @return
     */
    public TerminEntity getItemAt(int position) {
        // position must lie between 0 and getItemCount() - 1; otherwise List.get throws
        // IndexOutOfBoundsException.
        return lSmartSearch.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context context;
        SmartSearchItem smartSearchItem;


        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The root of component_smart_search_item_holder must be a SmartSearchItem, or this
            // cast throws ClassCastException.
            smartSearchItem = (SmartSearchItem) itemView;
            // Setting a listener also makes the row clickable.
            smartSearchItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
