/*
 * Feeds an AutoCompleteTextView with client suggestions whose name contains the typed text,
 * ignoring case. setClients fills the source list under a lock. The Filter reads that list in
 * performFiltering, which Android runs on a worker thread. publishResults, on the UI thread,
 * copies the matches into the visible list. getCount, getItem and getView read only the visible
 * list, and a picked suggestion is written into the field as the client's name.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.view.components.ClientItem;

/**
 * Autocomplete adapter for clients (database clients first, then device contacts). The visible
 * list mClientList and the source list mClientListAll are separate, and the filter rebuilds the
 * visible one.
 */
public class ClientAutoCompleteAdapter extends ArrayAdapter<ClientEntity> {

    private List<ClientEntity> mClientList;
    private List<ClientEntity> mClientListAll;
    private int mLayoutResource;

    /**
     * Guards mClientListAll, which setClients changes and performFiltering reads off the UI
     * thread.
     */
    private final Object mLock = new Object();

    public ClientAutoCompleteAdapter(Context context, int resource, List<ClientEntity> clients) {
        super(context, resource, clients);
        // Starts empty, and getCount reads this list and not the one given to super, so nothing is
        // suggested until the first filtering publishes.
        mClientList = new ArrayList<>();
        // A copy, so later changes to the caller's list do not alter the suggestion source.
        mClientListAll = new ArrayList<>(clients);
        mLayoutResource = resource;
    }

    /**
     * Replaces the suggestion source, under the filter's lock.
     */
    public void setClients(List<ClientEntity> clients) {
        // The visible list is not refreshed here; the new clients appear at the next filtering.
        synchronized (mLock) {
            mClientListAll.clear();
            mClientListAll.addAll(clients);
        }
    }

    @Override
    public int getCount() {
        return mClientList.size();
    }

    @Override
    public ClientEntity getItem(int position) {
        return mClientList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a filtering reorders or shrinks the list.
        return position;
    }

    /**
     * The layout's root must be a ClientItem.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so it must also be a ClientItem.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutResource, parent, false);
        }
        ((ClientItem) convertView).setData(getItem(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Choosing a suggestion puts the client's name, not its phone, into the text
                // field.
                return ((ClientEntity) resultValue).getName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ClientEntity> suggestions = new ArrayList<>();
                // Holding the lock for the whole copy stops setClients from clearing the source
                // mid-iteration.
                synchronized (mLock) {
                    // A null constraint suggests the whole source.
                    if (constraint == null) {
                        suggestions.addAll(mClientListAll);
                    } else {
                        // Lower-casing both sides makes "ann" match "Johanna"; clients without a
                        // name never match.
                        String text = constraint.toString().toLowerCase();
                        for (ClientEntity client : mClientListAll) {
                            if (client.getName() != null && client.getName().toLowerCase().contains(text)) {
                                suggestions.add(client);
                            }
                        }
                    }
                }
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clear and addAll keep the same list object that getCount and getItem read.
                mClientList.clear();
                mClientList.addAll((List<ClientEntity>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
