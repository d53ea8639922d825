package net.solveza.termin3.view.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;

/**
 * Provide views to RecyclerView with data from the device contacts; rows as in ClientAdapter.
 */
public class ContactPhoneAdapter extends RecyclerView.Adapter<ClientAdapter.ViewHolder> {

    /**
     * lContact is the caller's list and filter() changes it in place. lContactCopy is the fixed
     * search source taken at construction.
     */
    private List<ClientDeviceEntity> lContact;
    private List<ClientDeviceEntity> lContactCopy;

    /**
     * As in ClientAdapter, filter() rewrites the passed list in place and only searches contacts
     * present at construction.
     */
    public ContactPhoneAdapter(Activity activity, List<ClientDeviceEntity> pContacts) {
        lContact = pContacts;
        lContactCopy = new ArrayList<>(pContacts);
    }

    @Override
    public ClientAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout and holder as ClientAdapter, so the layout's root must be a
        // ClientItem and setData must take a ClientDeviceEntity.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_client_item_holder, parent, false);
        return new ClientAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ClientAdapter.ViewHolder holder, int position) {
        holder.clientItem.setData(lContact.get(position));
    }

    @Override
    public int getItemCount() {
        return lContact.size();
    }

    public ClientDeviceEntity getItemAt(int position) {
        return lContact.get(position);
    }

    /**
     * Same matching as ClientAdapter.filter.
     */
    public void filter(String text) {
        List<ClientDeviceEntity> result = new ArrayList<>();
        // text must not be null; empty text brings back every contact.
        text = text.toLowerCase();
        for (ClientDeviceEntity item : lContactCopy) {
            if (ClientAdapter.matches(item, text)) {
                result.add(item);
            }
        }
        lContact.clear();
        lContact.addAll(result);
        // Required after the in-place change so the rows are redrawn.
        notifyDataSetChanged();
    }
}
