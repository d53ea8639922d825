package net.solveza.termin3.view.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.view.components.ClientItem;

/**
 * Provide views to RecyclerView with data from the client list.
 */
public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ViewHolder> {

    /**
     * lClient is the caller's list and filter() changes it in place. lClientCopy is the fixed
     * search source taken at construction.
     */
    private List<ClientEntity> lClient;
    private List<ClientEntity> lClientCopy;

    /**
     * Because lClient is the passed list, filter() rewrites the caller's list too. Clients added
     * to that list after construction never show up in search results.
     */
    public ClientAdapter(Activity activity, List<ClientEntity> pClientEntity) {
        lClient = pClientEntity;
        lClientCopy = new ArrayList<>(pClientEntity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is given
        // only so the layout's params apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_client_item_holder, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.clientItem.setData(lClient.get(position));
    }

    @Override
    public int getItemCount() {
        return lClient.size();
    }

    /**
     * The position counts in the filtered list, as currently shown.
     */
    public ClientEntity getItemAt(int position) {
        return lClient.get(position);
    }

    /**
     * Case-insensitive substring match on name or phone; empty text brings back the full list.
     */
    public void filter(String text) {
        // text must not be null. For example, "ANN" becomes "ann" and finds a name containing
        // "Ann".
        List<ClientEntity> result = new ArrayList<>();
        text = text.toLowerCase();
        for (ClientEntity item : lClientCopy) {
            if (matches(item, text)) {
                result.add(item);
            }
        }
        lClient.clear();
        lClient.addAll(result);
        // Needed because the list was changed in place; without it the view keeps showing the old
        // rows.
        notifyDataSetChanged();
    }

    static boolean matches(ClientEntity client, String lowerCaseText) {
        // Only the name is lowercased; the phone is compared as stored. A null field never matches
        // unless text is empty.
        return lowerCaseText.isEmpty()
                || (client.getName() != null && client.getName().toLowerCase().contains(lowerCaseText))
                || (client.getPhoneMobile() != null && client.getPhoneMobile().contains(lowerCaseText));
    }

    /**
     * The inflated root must be a ClientItem. Taps are handled by the fragment's
     * RecyclerItemTouchListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ClientItem clientItem;

        ViewHolder(View itemView) {
            super(itemView);
            clientItem = (ClientItem) itemView;
        }
    }
}
