/*
 * Shows a horizontal strip with one item per day between getDateBoundMin and getDateBoundMax,
 * scrolled in whole weeks by the snappy layout manager, and lets the user pick a day by tapping
 * it. Construction inflates the layout, binds the recycler view and installs the layout manager.
 * setup then builds the date list and adapter and attaches a touch listener that turns short taps
 * into setDate calls. setDate brings the day's week into view, stores the trimmed day, marks it
 * selected in the adapter and notifies the DateScrollerListener. setup must run before setDate or
 * resetWeekStartDay, since both use dateList and mAdapter.
 */
package net.solveza.termin3.view.components.datescroller;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;
import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.adapters.DateScrollerAdapter;

public class DateScroller
        extends LinearLayout {
    private static final String TAG = LogUtil.calculateTag(DateScroller.class);
    private static final int DAYS_IN_WEEK = 7;

    /**
     * Filled by ButterKnife.bind in init through the generated binding.
     */
    @BindView(R.id.id_c_rv_date_recyclerView)   SnappyRecyclerView dateRecyclerView;

    private LinearLayoutManager    mLayoutManager;
    private DateScrollerAdapter   mAdapter;
    private DateScrollerListener  listener;

    /**
     * The selected day with its time trimmed; null until the first setDate, which compares against
     * it to drop repeats.
     */
    private Date            currentDate;
    private LinkedList<Date> dateList;

    /**
     * The valid index range of dateList, set in setup: the minimum is always 0 and the maximum is
     * the last index.
     */
    private int positionMinimum, positionMaximum;

    /**
     * Set on the first ACTION_MOVE of a gesture and cleared on ACTION_UP or ACTION_CANCEL, so
     * xMoveStart and yMoveStart hold where the drag began.
     */
    private boolean isScrolling;
    private float xMoveStart, yMoveStart;

    public DateScroller(Context context) {
        this(context, null);
    }

    public DateScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as root attaches the layout to the view, and bind then sets
        // dateRecyclerView from it, so this must come before the recycler view is used.
        ButterKnife.bind(this, inflate(context, R.layout.component_date_scroller, this));

        // Kept as a field so scrollToDate can read the snapped window through
        // ISnappyLayoutManager.
        mLayoutManager = new SnappyLinearLayoutManager(context, LinearLayout.HORIZONTAL, false);

        dateRecyclerView.hasFixedSize();
        dateRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Becomes index 0 of the list built in setup; the week-start preference is read on every call,
     * so a changed preference moves the bound.
     */
    public static Date getDateBoundMin(Context context) {
        // first day of the week about three years back
        return DateUtil.getFirstDayOfWeek(
                DateUtil.addDays(
                        DateUtil.addDays(
                                DateUtil.today(),
                                -1068),
                        DAYS_IN_WEEK),
                SharedPrefsUtil.getPrefWeekStartDayAsInt(context));
    }

    /**
     * Taking one day off a week's first day makes the list end on the last day of the week before
     * it.
     */
    public static Date getDateBoundMax(Context context) {
        // day before the first day of the week about three years ahead
        Date dateRightBound = DateUtil.addDays(DateUtil.today(), 1068);

        return DateUtil.addDays(
                DateUtil.getFirstDayOfWeek(
                        dateRightBound,
                        SharedPrefsUtil.getPrefWeekStartDayAsInt(context)),
                -1);
    }

    /**
     * True once setup has given the recycler view its adapter.
     */
    public boolean isInitialized() {
        return dateRecyclerView.getAdapter() != null;
    }

    public void setup(final DateScrollerListener listener) {
        Date                    dateCurrent;
        int arrayMinimum, arrayMaximum;

        dateCurrent = DateUtil.today();

        // Both bounds become day offsets from today as daysBetween returns them, and each offset
        // from arrayMinimum to arrayMaximum inclusive yields one entry; for offsets -3 to 4 the
        // list holds 8 dates and positionMaximum is 7.
        arrayMinimum = DateUtil.daysBetween(dateCurrent, getDateBoundMin(getContext()));
        arrayMaximum = DateUtil.daysBetween(dateCurrent, getDateBoundMax(getContext()));

        positionMinimum = 0;
        positionMaximum = arrayMaximum - arrayMinimum;

        dateList = new LinkedList<Date>();
        for (int i = arrayMinimum; i <= arrayMaximum; i++) {
            dateList.add(DateUtil.addDays(dateCurrent, i));
        }

        this.listener = listener;

        mAdapter = new DateScrollerAdapter(dateList);
        dateRecyclerView.setAdapter(mAdapter);

        dateRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        // Only observes touches: onInterceptTouchEvent always returns false, so the recycler view
        // keeps its own scrolling and flinging.
        dateRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View childView;
                int  position;

                // Records where a drag began on its first move event only.
                if (MotionEvent.ACTION_MOVE == e.getAction()) {
                    if (!isScrolling) {
                        xMoveStart  = e.getX();
                        yMoveStart  = e.getY();
                        isScrolling = true;
                    }
                }

                // A cancelled gesture ends the drag too, so the next tap starts afresh.
                if (MotionEvent.ACTION_CANCEL == e.getAction()) {
                    isScrolling = false;
                }

                // A drag that stayed within 10 pixels on both axes still counts as a tap: moving
                // from x=100 to x=108 selects the day under the finger, while x=100 to x=112 does
                // not. A release with no move before it goes straight to the hit test.
                if (MotionEvent.ACTION_UP == e.getAction()) {
                    if (isScrolling) {
                        isScrolling = false;
                        Log.d(TAG, String.format(
                                "Move distance: x=%s, y=%s",
                                e.getX() - xMoveStart, e.getY() - yMoveStart));
                        // moved too far to count as a tap
                        if (Math.abs(e.getY() - yMoveStart) > 10
                                || (Math.abs(e.getX() - xMoveStart) > 10) )
                        {
                            return false;
                        }
                    }

                    // The adapter position indexes dateList directly because the adapter was built
                    // from that list.
                    childView = rv.findChildViewUnder(e.getX(), e.getY());
                    if (null != childView) {
                        // 'Selection' done
                        position = rv.getChildAdapterPosition(childView);

                        // DEBUG
                        Log.d(TAG, String.format(
                                "rv.getChildAdapterPosition(childView) == %d; positionMinimum == %d; positionMaximum == %d; dateList.size() == %d",
                                position, positionMinimum, positionMaximum, dateList.size()));

                        // NO_POSITION is returned for a child whose adapter position is not known,
                        // so such a child selects nothing.
                        if (position != RecyclerView.NO_POSITION) {
                            setDate(dateList.get(position));
                        }
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        dateRecyclerView.setSnappyRecyclerViewListener(
                new SnappyRecyclerView.SnappyRecyclerViewListener() {
                    @Override
                    public void onFling(int direction) {
                    }
                });
    }

    /**
     * Needs setup and a prior setDate, because it reads dateList and currentDate. It first brings
     * currentDate's week into view under the current preference, then jumps to the week start and
     * smooth-scrolls onto it, so it aligns to the start edge even when already on screen.
     */
    public void resetWeekStartDay() {
        // scroll current - at back
        scrollToDate(currentDate);

        // scroll current - to front (snapped)
        int newPosition = getPosition(DateUtil.getFirstDayOfWeek(
                currentDate, SharedPrefsUtil.getPrefWeekStartDayAsInt(getContext())));

        dateRecyclerView.scrollToPosition(newPosition);
        dateRecyclerView.smoothScrollToPosition(newPosition);
    }

     private void scrollToDate(Date date) {
         int    newPosition;
         int    currentPositionFirst, currentPositionLast;

         // Targets the start of the week containing date, not the date itself; a week start
         // outside the list, including getPosition's not-found value, leaves the view as it is.
         newPosition = getPosition(DateUtil.getFirstDayOfWeek(
                 date, SharedPrefsUtil.getPrefWeekStartDayAsInt(getContext())));

         if (newPosition > positionMaximum || newPosition < positionMinimum) {
             return;
         }

         // These are the window positions recorded by the layout manager, first through first + 6;
         // a target inside that window causes no scroll.
         currentPositionFirst  = ((ISnappyLayoutManager)mLayoutManager).getPositionSnappedFirst();
         currentPositionLast   = ((ISnappyLayoutManager)mLayoutManager).getPositionSnappedLast();
         ((ISnappyLayoutManager)mLayoutManager).getPositionSnappedCenter();
         if (newPosition < currentPositionFirst) {
             // Jumping near the target first keeps the animated part short; going back, the jump
             // lands one week past the target, so the smooth scroll covers about a week.
             dateRecyclerView.scrollToPosition(newPosition + DAYS_IN_WEEK);
             dateRecyclerView.smoothScrollToPosition(newPosition);
         }
         else if (newPosition > currentPositionLast) {
             dateRecyclerView.scrollToPosition(newPosition);
             dateRecyclerView.smoothScrollToPosition(newPosition);
         }
    }

    /**
     * Searches the list in order using equals on the trimmed date, returning the first matching
     * index, or positionMinimum - 1 (that is -1) when the day is absent.
     */
    private int getPosition(Date date) {
        int index;

        index = 0;
        date  = DateUtil.trimTime(date);
        for(Date d : dateList) {
            if (d.equals(date)) {
                return index;
            }
            index++;
        }
        return positionMinimum -1;
    }

    /**
     * The adapter is always told the new selection; the listener is called only if setup was given
     * one.
     */
    private void refreshAdapter() {
        mAdapter.setDateSelected(
                DateScroller.this.currentDate);
        if (listener != null) {
            listener.onDateChanged(currentDate);
            Log.d(TAG, String.format(
                    "Date changed to %s",
                    DateUtil.getTimeAsString(currentDate, false)));
        }
    }

    /**
     * Ignores null and a date on the already selected day, so repeat taps do not notify the
     * listener again. It scrolls first, then stores the trimmed date, then refreshes.
     */
    public void setDate(Date date) {
        if (date == null
                || DateUtil.trimTime(date).equals(currentDate)
           )
        {
            return;
        }

        scrollToDate(date);
        currentDate = DateUtil.trimTime(date);
        refreshAdapter();
    }

    /**
     * Receives the newly selected day, time trimmed, each time setDate changes it.
     */
    public interface DateScrollerListener {
        void onDateChanged(final Date dateNew);}
}
