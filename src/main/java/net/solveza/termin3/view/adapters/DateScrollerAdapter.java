/*
 * Draws one day cell per date of the list, showing the weekday name and the day of month. The cell
 * of dateSelected is white on the primary colour, and today's day number is bold. DayCell builds
 * each cell in code. Its onMeasure gives a cell a seventh of the width it is offered, so seven
 * cells fill the strip.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.utils.DateUtil;

/**
 * One cell per day of the DateScroller strip (weekday and day of month), each a seventh of the
 * strip's width so that a page shows one week. Taps are handled by DateScroller.
 */
public class DateScrollerAdapter extends RecyclerView.Adapter<DateScrollerAdapter.ViewHolder> {

    private static final int DAYS_IN_WEEK = 7;

    /**
     * Held by reference, so the caller must notify the adapter after changing it.
     */
    private List<Date> dates;
    private Date dateSelected;

    public DateScrollerAdapter(List<Date> dates) {
        this.dates = dates;
    }

    /**
     * The date must be time-trimmed, like the dates of the list.
     */
    public void setDateSelected(Date date) {
        // Date.equals compares exact milliseconds, so a date carrying a time of day never matches
        // a list entry and no cell is highlighted.
        dateSelected = date;
        // Rebinds every cell, clearing the old highlight and drawing the new one.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new DayCell(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        Date date = dates.get(position);
        // A null dateSelected leaves every cell unselected.
        boolean selected = date.equals(dateSelected);

        holder.weekDay.setText(DateUtil.getDateAsString(context, date, "EEE"));
        holder.dayOfMonth.setText(DateUtil.getDateAsString(context, date, "d"));
        // Today is found with isSameDay rather than equals, so the bold weight does not depend on
        // time-trimming.
        holder.dayOfMonth.setTypeface(null, DateUtil.isSameDay(date, DateUtil.today()) ? Typeface.BOLD : Typeface.NORMAL);
        // Every property is set on each bind, because a recycled cell may still carry the styling
        // of the day it showed before.
        int textColor = selected ? Color.WHITE : ContextCompat.getColor(context, R.color.gray900);
        holder.weekDay.setTextColor(textColor);
        holder.dayOfMonth.setTextColor(textColor);
        // The colour 0 is fully transparent, which removes a highlight left on a recycled cell.
        holder.itemView.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.primary_color) : 0);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView weekDay;
        TextView dayOfMonth;

        ViewHolder(DayCell cell) {
            super(cell);
            weekDay = cell.weekDay;
            dayOfMonth = cell.dayOfMonth;
        }
    }

    /**
     * Laid out with MATCH_PARENT width, it takes a seventh of the width the strip offers.
     */
    static class DayCell extends LinearLayout {
        TextView weekDay;
        TextView dayOfMonth;

        /**
         * Builds the cell in code: two centred text views stacked vertically.
         */
        DayCell(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 4 dp in pixels, for example 8 px at density 2.0.
            int padding = Math.round(4 * getResources().getDisplayMetrics().density);
            setPadding(0, padding, 0, padding);
            weekDay = new TextView(context);
            dayOfMonth = new TextView(context);
            weekDay.setGravity(Gravity.CENTER);
            dayOfMonth.setGravity(Gravity.CENTER);
            addView(weekDay);
            addView(dayOfMonth);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the width is forced. At 700 px offered, each cell is exactly 100 px, and the
            // height stays as the parent asks.
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec) / DAYS_IN_WEEK, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }
}
