/*
 * Lays out appointment views on a vertical time grid: each hour from timeMin to timeMax takes
 * rowHeight pixels, and columns split the width to the right of a time label column. onMeasure
 * finds the highest column among visible children, onLayout places each TerminItem from its
 * LayoutParams times and the slot values in its graph node, and dispatchDraw paints grid lines and
 * hour labels before the children. A gesture detector turns taps into a time and horizontal flings
 * into swipes for the listener. An attached ScrollViewLockable stores and restores the scroll
 * position as a time in shared preferences.
 */
package net.solveza.termin3.view.components.terminpanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.components.materialedittext.validation.Density;

/**
 * Layout with absolute positions of child views where child view positions are expressed in terms of
 * an x/y coordinate, and y represents time.
 */
public class TerminPanelViewGroup extends ViewGroup {
    private static final String TAG = LogUtil.calculateTag(TerminPanelViewGroup.class);

    /**************************************************************************
     * TerminPanelListener
     **************************************************************************/

    public interface TerminPanelListener {
        /**
         * Direction values passed to onSwipe: a finger moving rightward gives -1, a finger moving
         * leftward gives 1.
         */
        int LEFT_TO_RIGHT = -1;
        int RIGHT_TO_LEFT = 1;

        /**
         * The time is in hours as a fraction, for example 9.5 for half past nine.
         */
        void onTimeSelected(float time);
        void onSwipe(int direction);
        void onDataChanged();
    }

    /**************************************************************************
     * TerminPanelGestureListener
     **************************************************************************/

    private class TerminPanelGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final String TAG = LogUtil.calculateTag(TerminPanelGestureListener.class);

        /* This method won't get called until we return true in the onDown method. */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.d(TAG, "SingleTapConfirmed press");
            float Y = (int) event.getY();
            // Maps the tap height back to hours. With timeMin 8, paddingTop 10, rowHeight 60 and Y
            // 100, time is 8 + 90 / 60 = 9.5; Y is float, so the division keeps the fraction.
            float time = timeMin + ((Y - paddingTop) / rowHeight);

            // With no listener set, the tap is still consumed but nothing is reported.
            if (listener != null) {
                listener.onTimeSelected(time);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling must travel more than a quarter of the view width, for example 200 px on an
            // 800 px wide panel.
            int minDistance = getWidth() / 4;

            // Both the horizontal distance and the horizontal speed must pass their thresholds;
            // vertical movement is not checked.
            if (e1.getX() - e2.getX() > minDistance && Math.abs(velocityX) > viewConfiguration.getScaledMinimumFlingVelocity()) {
                // Swipe from right to left.
                listener.onSwipe(TerminPanelListener.RIGHT_TO_LEFT);
                return true;
            } else if (e2.getX() - e1.getX() > minDistance && Math.abs(velocityX) > viewConfiguration.getScaledMinimumFlingVelocity()) {
                // Swipe from left to right.
                listener.onSwipe(TerminPanelListener.LEFT_TO_RIGHT);
                return true;
            } else {
                // Returning false leaves short or slow flings unhandled by this listener.
                return false;
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Records the press position in mLastX and mLastY, truncated to whole pixels.
            super.onDown(e);
            int X = (int) e.getX();
            int Y = (int) e.getY();
            mLastX = X;
            mLastY = Y;
            // Returning true means that we will continue to listen.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // A long press is only logged and triggers no listener call.
            Log.d(TAG, "Long press");
        }
    }

    /**
     * LayoutParams
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The column that the view occupies.
         * Value is 1 or greater.
         */
        public int column;
        /**
         * The time that the view should start.
         * Value is float greater than or equal to 0
         */
        public float timeStart;
        /**
         * The time that the view should end.
         * Value is float greater than or equal to 0
         */
        public float timeEnd;

        /**
         * Creates a new set of layout parameters with the specified column, timeStart and timeEnd.
         *
         * @param column the column that the view occupies.
         * @param timeStart the time that the view should start.
         * @param timeEnd the time that the view should end.
         */
        public LayoutParams(int column, float timeStart, float timeEnd) {
            // The FILL_PARENT width and height are nominal; onLayout later overwrites them with
            // the computed bounds.
            super(FILL_PARENT, FILL_PARENT);
            // Columns count from 1, and timeEnd equal to timeStart is accepted, which gives a view
            // of zero time length.
            if (column < 1)
                throw new IllegalArgumentException("column value must be greater than 0");
            if (timeEnd < timeStart)
                throw new IllegalArgumentException(String.format("timeEnd %s must be greater than timeStart %s", timeEnd, timeStart));

            this.column = column;
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
        }

        /**
         * Creates a new set of layout parameters from the attributes
         * attached to a set of XML from a layout resource.
         *
         * @param c the application environment
         * @param attrs the set of attributes from the XML resource
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Values are read as pixel offsets truncated to int, with 0 for an absent attribute;
            // unlike the other constructor, no range checks run here.
            TypedArray a = c.obtainStyledAttributes(attrs,
                    R.styleable.TerminPanelViewGroup);
            column = a.getDimensionPixelOffset(R.styleable.TerminPanelViewGroup_tp_a_column, 0);
            timeStart = a.getDimensionPixelOffset(R.styleable.TerminPanelViewGroup_tp_b_time_start, 0);
            timeEnd = a.getDimensionPixelOffset(R.styleable.TerminPanelViewGroup_tp_c_time_end, 0);
            // Recycling returns the TypedArray for reuse, so it must come after all reads.
            a.recycle();
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            // Only width and height are taken from the source; column, timeStart and timeEnd keep
            // the Java default of 0.
            super(source);
        }

        @SuppressWarnings({"StringConcatenationMissingWhitespace"})
        @Override
        public String debug(String output) {
            // Appends width, height, column and both times to the given prefix for debug output.
            return output + "Absolute.LayoutParams={width=" +
                    width + ", height=" + height +
                    " column=" + column + " timeStart=" + timeStart + " timeEnd=" + timeEnd + "}";
        }
    }

    /**
     * Value is set in init() or setTimeMin().
     */
    private int timeMin;

    /**
     * Value is set in init() or setTimeMax().
     */
    private int timeMax;

    /**
     * Value is set in onMeasure()
     */
    private int columns;

    /**
     * The four padding values come from dimension resources in init and frame the grid on every
     * side.
     */
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    /**
     * Vertical offset added to the hour number's baseline relative to its grid line.
     */
    private int timeTextSkew;

    /**
     * Value is read from dimension resources.
     */
    private int rowHeight;

    /**
     * Value is read from dimension resources.
     */
    private int timeColWidth;
    /**
     * Minimum width per column, used only when measuring the panel's desired width.
     */
    private int colWidthMin;
    /**
     * Gap subtracted from each item's bottom so that back-to-back items do not touch.
     */
    private int itemMarginBottom;
    /**
     * Gates gesture handling; when false, onTouchEvent returns false and the detector receives no
     * events.
     */
    private boolean isInterceptingTouch;

    /** Cached ViewConfiguration and system-wide constant values. */
    private ViewConfiguration viewConfiguration;

    /**
     * From .getY()
     */
    private float mLastY;

    /**
     * From .getX()
     */
    private float mLastX;
    /**
     * Opening hour, set with setTimeMin; it is the base time for scroll positions unless extended
     * working hours are on.
     */
    private int timeOpen;
    private int timeClose;
    private GestureDetectorCompat mGestureDetector;
    private TerminPanelListener listener;
    /**
     * Set through setScroller, which also registers the listener that saves the scroll time.
     */
    private ScrollViewLockable scroller;

    public TerminPanelViewGroup(Context context) {
        this(context, null);
    }

    public TerminPanelViewGroup(Context context, AttributeSet attrs) {
        // Passes a default style attribute of 0 and then reads all sizes in init.
        super(context, attrs, 0);
        init();
    }

    public void setScroller(ScrollViewLockable scroller) {
        this.scroller = scroller;
        // After each finished scroll the vertical offset is turned back into a time and stored in
        // shared preferences.
        this.scroller.setScrollViewListener(new ScrollViewLockable.ScrollViewListener() {
            @Override
            public void onScrollFinished(int x, int y, int oldx, int oldy) {
                // The base is timeOpen, or 0 when extended working hours are on. With timeOpen 8,
                // y 150 and rowHeight 60, newTime is 8 + 2.5 = 10.5.
                float newTime = (!SharedPrefsUtil.getBoolean(getContext(), "pref_extend_working_hours", false)) ? timeOpen : 0;
                newTime += (float)y / (float)rowHeight;
                SharedPrefsUtil.putFloat(getContext(), "key_termin_panel_time", newTime);
                Log.d(TAG, "newTime = " + newTime);
            }
        });
    }

    public void scrollToTime(float time) {
        // Scrolling is skipped when no scroller is attached or it has no content.
        if (scroller != null && scroller.getChildCount() > 0) {
            Log.d(TAG, "scroller.getMeasuredHeight() = " + scroller.getMeasuredHeight());
            // Inverse of the mapping in setScroller: time 10.5 with timeOpen 8 and rowHeight 60
            // scrolls to 150 px; times before timeOpen clamp to 0.
            if (SharedPrefsUtil.getBoolean(getContext(), "pref_extend_working_hours", false)) {
                scroller.scrollTo(0, (int) (rowHeight * time));
            } else {
                scroller.scrollTo(0, (int) (rowHeight * Math.max(time - timeOpen, 0.0f)));
            }
        }
    }

    private void init() {
        // Defaults cover a full day, from 0 to 24 hours, until setTimeMin and setTimeMax change
        // them.
        timeMin = 0;
        timeMax = 24;
        paddingTop = getResources().getDimensionPixelSize(R.dimen.termin_panel_padding_top);
        paddingBottom = getResources().getDimensionPixelSize(R.dimen.termin_panel_padding_bottom);
        paddingLeft = getResources().getDimensionPixelSize(R.dimen.termin_panel_padding);
        paddingRight = getResources().getDimensionPixelSize(R.dimen.termin_panel_padding);
        timeTextSkew = getResources().getDimensionPixelSize(R.dimen.termin_panel_time_text_skew);
        rowHeight = getResources().getDimensionPixelSize(R.dimen.termin_panel_row_height);
        timeColWidth = getResources().getDimensionPixelSize(R.dimen.termin_panel_time_col_width);
        colWidthMin = getResources().getDimensionPixelSize(R.dimen.termin_panel_col_width_min);
        itemMarginBottom = getResources().getDimensionPixelSize(R.dimen.termin_item_margin_bottom);
        // Cached so onFling can read the scaled minimum fling velocity without looking it up each
        // time.
        viewConfiguration = ViewConfiguration.get(getContext());
        isInterceptingTouch = true;
        // The detector holds a listener instance of the inner class, which reads this view's
        // fields directly.
        mGestureDetector = new GestureDetectorCompat(getContext(), new TerminPanelGestureListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        // Minimum size for this view: the whole time range and all columns
        int maxWidth;
        // Height is one row per hour, so 0 to 24 with rowHeight 60 gives 1440 px before padding.
        int maxHeight = (timeMax - timeMin) * rowHeight;

        // Reset on every measure so that columns reflects only the children present now.
        columns = 1;

        // Find out how big everyone wants to be
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // The cast to this class's LayoutParams holds because checkLayoutParams makes other kinds
        // be converted when a child is added.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Track the highest column in use
                LayoutParams
                        lp = (LayoutParams) child.getLayoutParams();
                columns = Math.max(columns, lp.column);
            }
        }

        // For example timeColWidth 50, 3 columns with colWidthMin 100 and padding 16 on each side
        // give 382 px.
        maxWidth = timeColWidth + (columns * colWidthMin);
        maxWidth += (paddingLeft + paddingRight);
        maxHeight += (paddingTop + paddingBottom);

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        // resolveSizeAndState reconciles the desired sizes with the parent's measure specs.
        setMeasuredDimension(
                resolveSizeAndState(Math.max(maxWidth, getSuggestedMinimumWidth()),
                        widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        // Integer division: a 300 px grid area with 7 columns gives 42 px columns and leaves 6 px
        // unused.
        int columnWidth = (getWidth() - paddingLeft - paddingRight - timeColWidth) / columns;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Only TerminItem children are placed here; any other child is not laid out by
                // this method.
                if (child instanceof TerminItem) {
                    TerminItem ti = (TerminItem) child;
                    LayoutParams
                            lp = (LayoutParams) child.getLayoutParams();

                    // Slot values come from the item's graph node as set by TerminPanelTraversal.
                    // With columnWidth 300 and slotsMax 3, slotWidth is 100, and slots 1 to 2 give
                    // a width of 200.
                    int slotWidth = columnWidth / ti.getTerminItemGraphNode().getSlotsMax();
                    int terminWidth = slotWidth * (ti.getTerminItemGraphNode()
                                                     .getSlotEnd() + 1 - ti.getTerminItemGraphNode()
                                                                           .getSlotStart());

                    // pomeraj is the start slot times slotWidth, for example 1 * 100 = 100 px from
                    // the column's left edge.
                    int pomeraj = ti.getTerminItemGraphNode().getSlotStart() * slotWidth;
                    int childLeft = paddingLeft + timeColWidth + (lp.column - 1) * columnWidth + pomeraj;
                    // With timeMin 8, timeStart 9.5, rowHeight 60 and paddingTop 10, childTop is
                    // 100; timeEnd 10.5 puts the bottom at 160 minus itemMarginBottom.
                    int childTop = paddingTop + (int) (rowHeight * (lp.timeStart - timeMin));
                    int childRight = childLeft + terminWidth;
                    int childBottom = (int) (rowHeight * (lp.timeEnd - lp.timeStart)) + childTop - itemMarginBottom;

                    child.layout(childLeft, childTop, childRight, childBottom);

                    // Keep the layout params in sync with the computed bounds.
                    child.getLayoutParams().height = childBottom - childTop;
                    // The bounds are written into the params; invalidate and forceLayout then mark
                    // the child for redraw and relayout.
                    child.getLayoutParams().width = childRight - childLeft;
                    child.invalidate();
                    child.forceLayout();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Uses the same column width formula as onLayout so grid lines line up with the item
        // columns.
        int columnWidth = (getWidth() - paddingLeft - paddingRight - timeColWidth) / columns;

        // Draw GridLines
        Paint paintGridDark = new Paint();
        // The paints are created anew and styled from resources on each draw.
        Paint paintGridLight = new Paint();
        Paint paintTime = new Paint();
        Paint paintTimeSuperscriptAM = new Paint();
        Paint paintTimeSuperscriptPM = new Paint();

        paintGridDark.setColor(getResources().getColor(R.color.primary_dark_material_light));
        paintGridLight.setColor(getResources().getColor(R.color.dim_foreground_material_dark));

        paintTime.setColor(getResources().getColor(R.color.primary_dark_material_light));
        paintTime.setTextSize(getResources().getDimension(R.dimen.font_size_termin_panel_time));
        paintTimeSuperscriptAM.setColor(getResources().getColor(R.color.gray500));
        paintTimeSuperscriptAM.setTextSize(getResources().getDimension(R.dimen.font_size_termin_panel_time_superscript));
        paintTimeSuperscriptPM.setColor(getResources().getColor(R.color.gray500));
        paintTimeSuperscriptPM.setTextSize(getResources().getDimension(R.dimen.font_size_termin_panel_time_superscript));

        // Draws columns + 1 vertical lines so that both outer edges of the grid get a line.
        for (int i = 0; i <= columns; ++i) {
            canvas.drawLine(
                    paddingLeft + timeColWidth + i * columnWidth,
                    paddingTop,
                    paddingLeft + timeColWidth + i * columnWidth,
                    getHeight() - paddingBottom,
                    paintGridDark);
        }

        // row counts hour lines from the top while i walks the hours from timeMin to timeMax
        // inclusive.
        int row = 0;
        for (int i = timeMin; i <= timeMax; ++i) {
            // The first and last hour lines use the dark paint; the lines between use the light
            // paint.
            if (i == timeMin || i == timeMax) {
                canvas.drawLine(
                        paddingLeft + timeColWidth,
                        paddingTop + rowHeight * row,
                        getWidth() - paddingRight,
                        paddingTop + rowHeight * row,
                        paintGridDark);
            } else {
                canvas.drawLine(
                        paddingLeft + timeColWidth,
                        paddingTop + rowHeight * row,
                        getWidth() - paddingRight,
                        paddingTop + rowHeight * row,
                        paintGridLight);
            }

            // Draw time string.
            String time = String.format("%2d", i);
            // The time format preference is read again for each hour label on every draw.
            boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(getContext());

            // Maps hours to a 12-hour clock: 0 and 24 show 12, 12 shows 12, and 13 shows 1.
            if (! isTimeFormat24h) {
                // Translate to 12-hour format.
                if (i >= 12 && i != 24) { // PM
                    time = String.format("%2d", i % 12 == 0 ? 12 : i % 12);
                } else { // AM
                    time = String.format("%2d", i % 12 == 0 ? 12 : i % 12);
                }
            }

            // linijaRazgranicenja is 14 dp in pixels, and the hour labels are placed relative to
            // that x position.
            int linijaRazgranicenja = Density.dp2px(getContext(), 14);
            int razmakIzmedjuVremenaAMPM = Density.dp2px(getContext(), 1);
            float sirinaVremena = paintTime.measureText(time);

            // In 12-hour mode the number ends 1 dp left of that position, leaving room for AM or
            // PM; in 24-hour mode it is centred on it.
            if (! isTimeFormat24h) {
                canvas.drawText(time,
                        linijaRazgranicenja - sirinaVremena - razmakIzmedjuVremenaAMPM,
                        paddingTop + timeTextSkew + rowHeight * row,
                        paintTime);
            } else {
                canvas.drawText(time,
                        linijaRazgranicenja - sirinaVremena / 2f,
                        paddingTop + timeTextSkew + rowHeight * row,
                        paintTime);
            }

            // Draw "AM" or "PM".
            if (! isTimeFormat24h) {
                // Hours 12 to 23 get PM, while 0 to 11 and 24 get AM.
                if (i >= 12 && i != 24) { // PM
                    time += "pm";
                    // The AM or PM text sits on the grid line's y, without the timeTextSkew added
                    // to the hour number.
                    canvas.drawText("PM",
                            linijaRazgranicenja,
                            paddingTop + rowHeight * row,
                            paintTimeSuperscriptPM);
                } else { // AM
                    canvas.drawText("AM",
                            linijaRazgranicenja,
                            paddingTop + rowHeight * row,
                            paintTimeSuperscriptAM);
                }
            }

            ++row;
        }

        // Children are drawn after the grid so that items cover the lines.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Events are fed to the detector but false is returned, so children still receive the
        // touch while the panel sees taps and flings over them.
        if (mGestureDetector != null && isInterceptingTouch) {
            mGestureDetector.onTouchEvent(e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When not intercepting, the event is left unconsumed and neither super nor the detector
        // sees it.
        if (!isInterceptingTouch) {
            return false;
        } else {
            super.onTouchEvent(ev);
        }

        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        // Returning true consumes the event so that later events of the gesture keep arriving
        // here.
        return true;
    }

    /**
     * Add day items to the terminPanel.
     *
     * @param terminItemList List of TerminItems representing one day in terminPanel.
     */
    public void addTerminItemList(List<TerminItem> terminItemList) {
        // Items are added in list order, which is also their child order for layout and for
        // getFirstTerminStartTime.
        for (TerminItem terminItem : terminItemList) {
            addTerminItem(terminItem);
        }
    }

    public float getFirstTerminStartTime() {
        // 24.0 is the upper bound. With no children the result is timeOpen, and if no visible
        // TerminItem exists it stays 24.
        float result = 24.0f;

        if (getChildCount() == 0) {
            result = timeOpen;
        } else {
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    if (child instanceof TerminItem) {
                        TerminItem ti = (TerminItem) child;
                        float terminStart = DateUtil.getTimeAsFloat(ti.getTerminEntity().getTimeStart());
                        if (terminStart < result) {
                            result = terminStart;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Add TerminItem to the TerminPanelViewGroup as a child view.
     *
     * @param terminItem TerminItem being drawn on this TerminPanelViewGroup.
     */
    public void addTerminItem(TerminItem terminItem) {
        float timeStart = Math.max(DateUtil.getTimeAsFloat(terminItem.getTerminEntity().getTimeStart()), timeMin);
        float timeEnd = Math.min(DateUtil.getTimeAsFloat(terminItem.getTerminEntity().getTimeEnd()), timeMax);

        // addView without params uses the child's existing params, or generateDefaultLayoutParams
        // if it has none.
        addView(terminItem);
    }

    // Overrides the ViewGroup method
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params place a view in column 1 from 12 to 13.
        return new LayoutParams(1, 12.0f, 13.0f);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    // Override to allow type-checking of LayoutParams.
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another type fail this check and are replaced through generateLayoutParams(p),
        // which keeps only their size.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Child pressed state is not delayed, as this view does not scroll itself.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Sets the lower hour and the opening hour together; the new values show up on the next
     * measure and draw.
     */
    public void setTimeMin(int time, int timeOpen) {
        this.timeMin = time;
        this.timeOpen = timeOpen;
    }

    public int getTimeMin() {
        return timeMin;
    }

    /**
     * Sets the upper hour of the grid together with the closing hour.
     */
    public void setTimeMax(int time, int timeClose) {
        this.timeMax = time;
        this.timeClose = timeClose;
    }

    public int getTimeMax() {
        return timeMax;
    }

    /**
     * The panel counts as initialized only once both the listener and the scroller have been set.
     */
    public boolean isInitialized() {
        return listener != null && scroller != null;
    }

    public void setListener(TerminPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set.
     */
    public void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    public boolean isInterceptingTouch() {
        return isInterceptingTouch;
    }

    /**
     * Setting false makes onTouchEvent return false and stops tap and fling detection.
     */
    public void setIsInterceptingTouch(boolean isInterceptingTouch) {
        this.isInterceptingTouch = isInterceptingTouch;
    }
}
