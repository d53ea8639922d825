/*
 * An ArrayAdapter<String> for an auto-complete field that keeps its own lists instead of the
 * superclass's. mNoteListAll holds every note. performFiltering copies the notes containing the
 * typed text, ignoring case, into mNoteListSuggestion, and publishResults moves them into
 * mNoteList, which getCount and getItem read. Until the first filter pass, mNoteList is empty and
 * the count is 0. mLock guards all three lists, because the Filter runs performFiltering on a
 * worker thread and publishResults on the UI thread.
 */
package net.solveza.termin3.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.components.NoteItem;

public class NoteAutoCompleteAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private List<String> mNoteList;
    /**
     * A copy, so later changes to the caller's list do not alter the set of notes searched.
     */
    private List<String> mNoteListAll;
    /**
     * Reused on each filter pass. results.values refers to this same list, which publishResults
     * reads under the same lock.
     */
    private List<String> mNoteListSuggestion;
    private int mLayoutResource;

    private final Object mLock = new Object();
    private ViewHolder viewHolder;

    public NoteAutoCompleteAdapter(Context context, int resource, List<String> notes) {
        super(context, resource, notes);
        mContext = context;
        mNoteList = new ArrayList<String>();
        mNoteListAll = new ArrayList<String>(notes);
        mNoteListSuggestion = new ArrayList<String>();
        mLayoutResource = resource;
    }

    /**
     * Replaces the searched notes and the superclass's items. The shown list, mNoteList, stays as
     * it is until the next filter pass.
     */
    public void setNotes(List<String> notes){
        synchronized (mLock) {
            mNoteListAll.clear();
            mNoteListAll.addAll(notes);
            clear();
            addAll(notes);
        }
    }

    @Override
    public int getCount() {
        // The count comes from mNoteList, not from the superclass's items, so only filtered notes
        // are shown.
        return mNoteList.size();
    }

    @Override
    public String getItem(int position) {
        return mNoteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Requires mContext to be an Activity. Any exception while inflating or binding is
                // reported, and convertView is returned as it stands, which is null if inflation
                // did not finish.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                // The root of mLayoutResource must be a NoteItem, because ViewHolder casts the row
                // to that type.
                convertView = inflater.inflate(mLayoutResource, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String note = getItem(position);
            viewHolder.noteItem.setData(note);
        } catch (Exception e) {
            LogUtil.reportToDevelopers(e);
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                return (String) resultValue;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                synchronized (mLock) {
                    FilterResults results = null;
                    // A null constraint yields empty results, which makes publishResults show
                    // every note. For example, "call" matches both "Call back" and "Recall".
                    if (constraint != null) {
                        mNoteListSuggestion.clear();
                        for (String note : mNoteListAll) {
                            if (note.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                mNoteListSuggestion.add(note);
                            }
                        }

                        results = new FilterResults();
                        results.values = mNoteListSuggestion;
                        results.count = mNoteListSuggestion.size();
                    } else {
                        results = new FilterResults();
                    }

                    return results;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                synchronized (mLock) {
                    mNoteList.clear();
                    // A text with no matches leaves mNoteList empty. Values that are not Strings
                    // are skipped.
                    if (results != null && results.count > 0) {
                        List<?> result = (List<?>) results.values;
                        for (Object object : result) {
                            if (object instanceof String) {
                                mNoteList.add((String) object);
                            }
                        }
                    } else if (constraint == null) {
                        mNoteList.addAll(mNoteListAll);
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * The row view itself is the NoteItem, so the holder keeps only a cast reference to it.
     */
    public static class ViewHolder {
        private Context context;
        NoteItem noteItem;

        ViewHolder(View itemView) {
            context = itemView.getContext();
            noteItem = (NoteItem) itemView;
        }
    }
}
