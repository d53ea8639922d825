package com.fenvitix.aoiplibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitix.aoiplibrary.common.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker panel with a list of texts, five rows high. Blank rows before and after the items let
 * the first and last item sit in the centre row. A tap on an item reports it to the listener.
 */
public class AndroidObjectItemPicker extends LinearLayout {

    /**
     * Five rows of rowHeight make the list height, so the third row (index 2) is the visual
     * centre.
     */
    private static final int VISIBLE_ROWS = 5;
    /**
     * 5 / 2 = 2 blank rows on each side, which is enough for the first or last item to reach the
     * centre row.
     */
    private static final int BLANK_ROWS = VISIBLE_ROWS / 2;

    private final ListView listView;
    private final int rowHeight;
    private List<String> items = new ArrayList<>();
    private boolean itemsClickables = true;
    private boolean autoDismiss;
    private AndroidObjectItemPickerListener listener;

    public AndroidObjectItemPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The item height is scaled by the display density and rounded to whole pixels. Rows and
        // list use this same value, so the list height stays an exact multiple of it.
        rowHeight = Math.round(Constants.PICKER_LIST_ITEM_HEIGHT * getResources().getDisplayMetrics().density);
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        // The list height is exactly five row heights, so the centre row lines up with a fixed
        // position.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight * VISIBLE_ROWS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                // Adapter rows include the two leading blanks: row 2 is item 0. Taps on blank rows
                // give a negative position or one past the items, and are ignored below.
                int position = row - BLANK_ROWS;
                if (!itemsClickables || position < 0 || position >= items.size()) {
                    return;
                }
                if (listener != null) {
                    listener.onItemClickAndroidObjectItemPicker(getId(), position, items.get(position));
                }
                if (autoDismiss) {
                    setVisibility(GONE);
                }
            }
        });
    }

    public void setItems(Context context, List<String> items) {
        // The list is copied, so later changes to the caller's list cannot shift the positions or
        // texts reported on a tap.
        this.items = new ArrayList<>(items);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < BLANK_ROWS; i++) {
            rows.add("");
        }
        rows.addAll(items);
        for (int i = 0; i < BLANK_ROWS; i++) {
            rows.add("");
        }
        // The resource id is 0 because getView is overridden and never inflates a layout.
        listView.setAdapter(new ArrayAdapter<String>(context, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are always TextViews made below, so the cast holds.
                TextView row = (TextView) convertView;
                if (row == null) {
                    row = new TextView(getContext());
                    row.setGravity(Gravity.CENTER);
                    row.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
                }
                row.setText(getItem(position));
                return row;
            }
        });
    }

    /**
     * False ignores taps on the items.
     */
    public void setItemsClickables(boolean itemsClickables) {
        this.itemsClickables = itemsClickables;
    }

    /**
     * True hides the picker after an item was picked.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /**
     * Scrolls the list so that the row at position is in the centre. Positions count the blank
     * rows before the items: 2 centres the first item.
     */
    public void setItemInCenter(int position) {
        // The row at position - 2 goes to the top, which leaves the row at position third of five,
        // i.e. centred.
        listView.setSelectionFromTop(position - BLANK_ROWS, 0);
    }

    public void setOnClickItemPickerUIListener(AndroidObjectItemPickerListener listener) {
        this.listener = listener;
    }

    public interface AndroidObjectItemPickerListener {
        /**
         * @param which       id of the picker view
         * @param position    index of the item in the list given to setItems
         * @param valueResult its text
         */
        void onItemClickAndroidObjectItemPicker(int which, int position, String valueResult);
    }
}
