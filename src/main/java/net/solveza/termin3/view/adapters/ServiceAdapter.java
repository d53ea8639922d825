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
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.ServiceItem;

/**
 * Provide views to RecyclerView with data from the service list.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ViewHolder> {

    private static final String TAG = LogUtil.calculateTag(ServiceAdapter.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(ServiceAdapter.class);

    /**
     * lService is the caller's list and is changed in place by filter(). lServiceCopy is the
     * search source, fixed at construction.
     */
    private List<ServiceEntity> lService;
    private List<ServiceEntity> lServiceCopy;
    private ViewHolder viewHolder;

    /**
     * Constructor
     * @param activity
     * @param pServiceEntity
     */
    public ServiceAdapter(Activity activity, List<ServiceEntity> pServiceEntity) {
        lService = pServiceEntity;
        // Services added to the caller's list after construction are not in this snapshot, so they
        // are dropped on the next filter.
        lServiceCopy = new ArrayList<>(pServiceEntity);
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
                .inflate(R.layout.component_service_item_holder, parent, false);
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
        // The root view of the item layout must be a ServiceItem, as cast in ViewHolder.
        holder.serviceItem.setModel(lService.get(position));
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     *
     * @return Number of elements in adapter array
     */
    @Override
    public int getItemCount() {
        return lService.size();
    }

    /**
     * Return the item from the position
     *
     * @param position
     * @return
     */
    public ServiceEntity getItemAt(int position) {
        return lService.get(position);
    }

    /**
     * Filter the adapter
     * @param text
     */
    public void filter(String text) {
        // A null text throws. Empty text restores every service from the snapshot.
        if(!text.isEmpty() && !text.equals("")) {
            LogUtil.log(debug, TAG, "Search text: " + text);
            ArrayList<ServiceEntity> result = new ArrayList<ServiceEntity>();
            text = text.toLowerCase();
            for(ServiceEntity item: lServiceCopy){
                // A case-insensitive substring match on the name only, so "cut" matches "Haircut".
                // getName() must not be null here.
                if(item.getName().toLowerCase().contains(text)) {
                    result.add(item);
                }
            }
            // Refilling in place keeps the caller's reference valid.
            lService.clear();
            lService.addAll(result);
        } else {
            LogUtil.log(debug, TAG, "Search text empty: " + text);
            lService.clear();
            lService.addAll(lServiceCopy);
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
        ServiceItem serviceItem;


        /**
         * Constructor
         * @param itemView
         */
        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The inflated root must be a ServiceItem. Clicks reach the empty onClick.
            serviceItem = (ServiceItem) itemView;
            serviceItem.setOnClickListener(this);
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
