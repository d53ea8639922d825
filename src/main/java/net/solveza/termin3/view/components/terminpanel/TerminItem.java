/*
 * Shows one appointment as a box in a day panel and lets the user drag it to a new time. setup
 * turns the entity's start and end into fractional hours after the given date, passes them with a
 * column to the panel's layout params, gives the item a one-slot graph node and inflates a layout
 * chosen by status. Touches go first to the gesture detector, whose press, long-press and tap
 * handlers start drags or open the confirm screen. Move events shift the hour positions in
 * quarter-hour steps, and release writes the new times into the entity; for confirmed items that
 * happens through a save, a dialog or an undo.
 */
package net.solveza.termin3.view.components.terminpanel;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.model.couchdb.helpers.TerminHelper;
import net.solveza.termin3.services.ReminderService;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.ColorUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.Termin3Activity;

public class TerminItem extends FrameLayout implements View.OnTouchListener, Comparable {
    private final static String TAG = LogUtil.calculateTag(TerminItem.class);
    /**
     * When false, single taps do nothing and onSingleTapConfirmed returns false; dragging still
     * works.
     */
    private boolean isClickable;

    /**
     * Stays null until createGestureDetector runs. Without it no drag can start, because only its
     * listener calls startDragingFromPosition.
     */
    private GestureDetectorCompat mGestureDetector;

    private TerminEntity terminEntity;
    private TerminItemGraphNode terminItemGraphNode;
    /**
     * The date passed to setup. Positions are hours after it, and the times written back after a
     * drag are built from it plus those hours.
     */
    private Date date;
    /**
     * Fractional hours after date: 09:30 to 10:15 on a date at 00:00 gives 9.5 and 10.25. During a
     * drag these change before the entity's own times do.
     */
    private float positionStart, positionEnd;

    private View container;
    private View plusButton;

    private String serviceColor;
    /**
     * Set by a long press and cleared when the drag stops. It only changes the fill opacity of
     * confirmed items in redrawBackground.
     */
    private boolean mSelected;
    private boolean mDragging;
    /**
     * Raw screen Y matching the item's current positions. Each applied step moves it by that
     * step's pixels, so any leftover finger offset carries over to the next move.
     */
    private int mDragStartY;
    /**
     * Y and time of the drag start or of the last auto-scroll. A step is taken only 200 ms after
     * that time and more than five minutes' worth of pixels away from that Y.
     */
    private int mLastScrolledY;
    private long lastScrollTime;
    /**
     * Entity times from before a confirmed item's drag was written, so undoTerminDrag can restore
     * them. Only the confirmed branch of stopDraging sets them.
     */
    private Date timeStartBeforeDrag, timeEndBeforeDrag;

    // The UI Elements
    private TextView serviceNameTextView;
    private TextView clientNameTextView;
    private TextView timeStartTextView;
    private TextView noteTextView;
    private View leftBar;
    private View recurringIndicator;
    private ImageView reminderIndicator;

    /**
     * Reused on every move event to hold the scroller's screen position, instead of allocating a
     * new array each time.
     */
    private int[] scrollerLocation = new int[2];

    public TerminItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TerminItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TerminItem(Context context) {
        this(context, null);
    }


    /**
     * Must run once before the item is used, since every other method reads terminEntity and date
     * from here. A missing service falls back to the fault colour resource as a string, so init
     * has a colour to parse.
     */
    public void setup(Date date, TerminEntity terminEntity, int column, boolean isClickable) {
        this.date = date;
        this.terminEntity = terminEntity;
        this.serviceColor = (terminEntity.getService() == null) ?
                ColorUtil.getString(getResources().getColor(R.color.service_fault_color)) :
                terminEntity.getService().getColor();
        this.isClickable = isClickable;

        this.setTerminPanelParams(column);
        // Each setup starts a fresh node that holds slot 0 of one and has no neighbours.
        this.setTerminItemGraphNode();
        this.init();
    }

    private void setTerminItemGraphNode()
    {
        terminItemGraphNode = new TerminItemGraphNode();
        terminItemGraphNode.initDefault();
    }

    private void setTerminPanelParams(int column) {
        refreshPositions();

        TerminPanelViewGroup.LayoutParams lpView =
                new TerminPanelViewGroup.LayoutParams(column, positionStart, positionEnd);
        this.setLayoutParams(lpView);
    }

    private void refreshPositions() {
        // Milliseconds to hours as a float. 09:30 on a date at 00:00 gives 34,200,000 / 3,600,000
        // = 9.5, and a start on the previous day gives a negative value.
        positionStart = (terminEntity.getTimeStart().getTime() - date.getTime()) / 1000f / 60 / 60;
        positionEnd = (terminEntity.getTimeEnd().getTime() - date.getTime()) / 1000f / 60 / 60;
    }

    private void init() {

        // Built for every status, so the background is always a GradientDrawable, which is what
        // redrawBackground casts it to.
        GradientDrawable gradientDrawable = new GradientDrawable();

        // Only "step 2", "step 3" and "confirmed" inflate a layout. Any other status leaves the
        // item empty, with a blank background for redrawBackground, but it still gets the touch
        // listener.
        switch (terminEntity.getStatus()) {

            case "step 2":
            case "step 3":
                this.container = inflate(getContext(), R.layout.component_termin_item_new, this);
                plusButton = findViewById(R.id.ic_c_new_termin_plus);

                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke((int) getResources().getDimension(R.dimen.termin_item_stroke_new),
                        Color.parseColor(String.valueOf(serviceColor)));
                gradientDrawable.setCornerRadius(getResources().getDimension(R.dimen.termin_item_corner));

                // The fill is red when CouchDbFacade reports an overlap for this entity and
                // whitesmoke otherwise.
                gradientDrawable.setColor(
                        getResources().getColor(CouchDbFacade.getInstance().isTerminOverlaping(terminEntity) ? R.color.red : R.color.whitesmoke));

                // getFraction with base 1 returns the fraction itself, scaled here to a 0..255
                // alpha; 0.5 gives 127.
                gradientDrawable.setAlpha((int) (255 * getResources().getFraction(R.fraction.termin_item_opacity_new, 1, 1)));

                setBackground(gradientDrawable);

                break;

            case "confirmed":

                this.container = inflate(getContext(), R.layout.component_termin_item_confirmed, this);

                this.serviceNameTextView = (TextView) this.findViewById(R.id.id_tv_service_name);
                this.clientNameTextView = (TextView) this.findViewById(R.id.id_tv_client_name);
                this.timeStartTextView = (TextView) this.findViewById(R.id.id_tv_time_start);
                this.noteTextView = (TextView) this.findViewById(R.id.id_tv_note);
                this.leftBar = this.findViewById(R.id.id_left_bar);
                this.recurringIndicator = this.findViewById(R.id.id_iv_recurring_icon);
                this.reminderIndicator = (ImageView) findViewById(R.id.id_iv_reminder_icon);

                this.serviceNameTextView.setText((terminEntity.getService() == null) ? "" : terminEntity.getService().getName());
                this.clientNameTextView.setText(
                        (terminEntity.getClient() == null) ?
                                getResources().getText(R.string.termin_item_unknown_client) :
                                terminEntity.getClient().getName()
                );

                boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(getContext());
                // Shows the start hour in the user's 12- or 24-hour preference, or nothing when
                // there is no start.
                this.timeStartTextView.setText(terminEntity.getTimeStart() == null ? "" : DateUtil.getHourAsString(terminEntity.getTimeStart(), isTimeFormat24h));
                this.noteTextView.setText(terminEntity.getNote());
                // Any frequency other than exactly "once", null included, shows the recurring
                // icon.
                this.recurringIndicator.setVisibility("once".equals(terminEntity.getFrequency()) ? GONE : VISIBLE);
                // The context must be a Termin3Activity, or this cast throws; createTerminItem
                // turns that exception into a null item.
                ReminderUtil.setReminderIndicatorForTermin(terminEntity, (Termin3Activity) getContext(), reminderIndicator);

                GradientDrawable leftBarDrawable = new GradientDrawable();
                leftBarDrawable.setColor(Color.parseColor(serviceColor));
                leftBar.setBackground(leftBarDrawable);

                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke((int) getResources().getDimension(R.dimen.termin_item_stroke_confirmed),
                        ColorUtil.parseColorSetOpacity(serviceColor,
                                getResources().getFraction(R.fraction.termin_item_opacity_confirmed, 1, 1)));
                gradientDrawable.setCornerRadius(getResources().getDimension(R.dimen.termin_item_corner));
                gradientDrawable.setColor(
                        ColorUtil.parseColorSetOpacity(serviceColor,
                                getResources().getFraction(R.fraction.termin_item_opacity_confirmed, 1, 1)));

                setBackground(gradientDrawable);
                break;

            default:
                // Unknown statuses get an empty, colourless drawable until redrawBackground fills
                // it the way it fills unconfirmed items.
                setBackground(gradientDrawable);
                break;
        }

        // Registered for every status, so every item consumes its touches through onTouch.
        setOnTouchListener(this);

    }


    /**
     * Re-applies the fill and position after positionStart, positionEnd or mSelected change. The
     * non-confirmed branch repeats the overlap check, so a dragged item turns red or back as it
     * moves. The stroke set in init is kept.
     */
    private void redrawBackground() {
        GradientDrawable background = (GradientDrawable) this.getBackground();
        switch (terminEntity.getStatus()) {

            default:

                // background color
                background.setColor(
                        getResources().getColor(CouchDbFacade.getInstance().isTerminOverlaping(terminEntity) ? R.color.red : R.color.whitesmoke));

                break;

            case "confirmed":

                // background color
                background.setColor(
                        ColorUtil.parseColorSetOpacity(serviceColor,
                                getResources().getFraction(
                                        mSelected
                                                ? R.fraction.termin_item_opacity_selected
                                                : R.fraction.termin_item_opacity_confirmed, 1, 1)));

                break;

        }

        // position
        TerminPanelViewGroup.LayoutParams lParams = (TerminPanelViewGroup.LayoutParams) getLayoutParams();
        // Reassigning the params with the new hours makes the panel lay the item out at its new
        // place.
        lParams.timeStart = this.positionStart;
        lParams.timeEnd = this.positionEnd;
        this.setLayoutParams(lParams);

    }


    /**
     * While a drag runs, turns off the grandparent scroller's scrolling and the parent panel's
     * touch intercepting, and turns both back on when it ends. Each call is skipped when that
     * parent is of another type.
     */
    private void setDragging(boolean dragging) {
        if (getParent().getParent() instanceof ScrollViewLockable) {
            ((ScrollViewLockable) getParent().getParent()).setScrollingEnabled(!dragging);
        }
        if (getParent() instanceof TerminPanelViewGroup) {
            ((TerminPanelViewGroup) getParent()).setIsInterceptingTouch(!dragging);
        }
        mDragging = dragging;
    }

    /**
     * Y becomes the reference for later moves. lastScrollTime is reset, so the first step can come
     * only 200 ms after the press.
     */
    private void startDragingFromPosition(int Y) {
        mDragStartY = Y;
        mLastScrolledY = mDragStartY;
        lastScrollTime = System.currentTimeMillis();

        setDragging(true);
        redrawBackground();
    }

    /**
     * A confirmed appointment is only written back when its start position changed. A recurring
     * save goes straight to the helper; otherwise the user confirms or undoes the move, and a
     * dialog cancelled, or none to show, undoes it.
     * Unconfirmed items just take the new times.
     */
    private void stopDraging() {
        setDragging(false);
        if (mSelected) {
            mSelected = false;
        }
        if (terminEntity.getStatus().equals("confirmed")) {
            // refresh date if position/size changed

            if (DateUtil.getTimeAsFloat(terminEntity.getTimeStart()) != positionStart) {

                // Kept before the entity is overwritten, so a declined, cancelled or failed save
                // can put them back.
                timeStartBeforeDrag = terminEntity.getTimeStart();
                timeEndBeforeDrag = terminEntity.getTimeEnd();

                terminEntity.setTimeStart(DateUtil.addFloatTimeToMidnightDate(date, positionStart));
                terminEntity.setTimeEnd(DateUtil.addFloatTimeToMidnightDate(date, positionEnd));

                if (TerminHelper.isRecurringSaveActionRequired(terminEntity)) {
                    saveTerminToCouchDB();
                } else if (CodeUtil.canShowDialog(getContext())) {
                    new MaterialDialog.Builder(getContext())
                            .content(R.string.termin_item_moved_text)
                            .positiveText(R.string.termin_item_moved_reschedule)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    saveTerminToCouchDB();
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    undoTerminDrag();
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    undoTerminDrag();
                                }
                            })
                            .show();
                } else {
                    undoTerminDrag();
                }
            }
        } else {
            // onTouch already updated unconfirmed items at every step; this writes the final
            // positions once more.
            terminEntity.setTimeStart(DateUtil.addFloatTimeToMidnightDate(date, positionStart));
            terminEntity.setTimeEnd(DateUtil.addFloatTimeToMidnightDate(date, positionEnd));
        }
        // Runs before any dialog answer, so while the dialog is open the item shows its new place
        // with the selection cleared; a later undo redraws it again.
        redrawBackground();
    }

    private void undoTerminDrag() {
        // put back old time
        terminEntity.setTimeStart(timeStartBeforeDrag);
        terminEntity.setTimeEnd(timeEndBeforeDrag);

        // Recomputing the positions from the restored times and redrawing puts the box back where
        // it was before the drag.
        refreshPositions();
        redrawBackground();
    }

    private void saveTerminToCouchDB() {
        // Every successful path reschedules the reminder and calls notifyDataChanged on the
        // parent, which must be a TerminPanelViewGroup when the callback runs. An error or a
        // cancel restores the earlier times.
        TerminHelper.saveTermin(terminEntity, getContext(), new TerminHelper.TerminSaveListener() {

            @Override
            public void onEditDoneWithNoActionNeeded() {
                ((TerminPanelViewGroup) getParent()).notifyDataChanged();
                ReminderService.rescheduleAlarmForTermin(getContext(), terminEntity);
            }

            @Override
            public void onEditRecurringAsExceptionSelected() {
                // The chosen RecurringHelper edit runs first, then the reminder is rescheduled for
                // the entity's new times.
                RecurringHelper.editRecurringAsException(getContext(), terminEntity);
                ReminderService.rescheduleAlarmForTermin(getContext(), terminEntity);
                // recreate list
                ((TerminPanelViewGroup) getParent()).notifyDataChanged();
            }

            @Override
            public void onEditRecurringFollowingSelected() {
                RecurringHelper.editRecurringFollowing(getContext(), terminEntity);
                ReminderService.rescheduleAlarmForTermin(getContext(), terminEntity);
                ((TerminPanelViewGroup) getParent()).notifyDataChanged();
            }

            @Override
            public void onEditRecurringFullSelected() {
                RecurringHelper.editRecurringFull(getContext(), terminEntity);
                ReminderService.rescheduleAlarmForTermin(getContext(), terminEntity);
                ((TerminPanelViewGroup) getParent()).notifyDataChanged();
            }

            @Override
            public void onEditError() {
                undoTerminDrag();
            }

            @Override
            public void onEditCanceled() {
                undoTerminDrag();
            }

        });
    }


    /**
     * Until this is called, presses, long presses and taps do nothing and no drag can start.
     */
    public void createGestureDetector() {
        mGestureDetector = new GestureDetectorCompat(getContext(),
                new TerminItemGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Manual handling runs only when there is no detector or the detector did not handle the
        // event. The method returns true in every case, so the item takes the whole gesture.
        if (mGestureDetector == null || !mGestureDetector.onTouchEvent(event)) {
            final int action = MotionEventCompat.getActionMasked(event);
            // Screen coordinates, so the value does not depend on where the item itself currently
            // sits.
            final int Y = (int) event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (mDragging) {
                        int yDragDelta = Y - mDragStartY;
                        Log.d(TAG, "ACTION_MOVE Y = " + Y);
                        // The grandparent must be a ScrollViewLockable here.
                        final ScrollViewLockable scroller = (ScrollViewLockable) getParent().getParent();
                        scroller.getLocationOnScreen(scrollerLocation);
                        final int scrollerAbsLocationY = scrollerLocation[1];
                        // Pixels per minute of the item's height: a one-hour item 120 px tall
                        // gives 2. This is integer division, so the checks below work in whole
                        // minutes.
                        int hMin = (int) (v.getHeight() / ((positionEnd - positionStart) * 60));
                        // Example at 2 px per minute: a 32 px offset is 16 whole minutes, which
                        // passes the 15-minute test. It also has to be more than 10 px from the
                        // last scroll Y.
                        if (Math.abs(yDragDelta / hMin) > 15 // dragged longer than 15 mins
                                && System.currentTimeMillis() - lastScrollTime > 200 // not quickly scrolled
                                && Math.abs(Y - mLastScrolledY) > hMin * 5) {

                            // Worked step at 2 px per minute: a 50 px offset is 25 whole minutes,
                            // or 0.4167 h, which rounds to 0.5 h, so dragDelta is 60 px.
                            float deltaTimeHour = yDragDelta / hMin / 60f;
                            deltaTimeHour = Math.round(deltaTimeHour * 4) / 4f; // round to quarter hours
                            int dragDelta = (int) (hMin * 60 * deltaTimeHour);

                            // move element only if it's inside constraints
                            if (positionStart + deltaTimeHour >= 0 && positionEnd + deltaTimeHour <= 24) {

                                positionStart += deltaTimeHour;
                                positionEnd += deltaTimeHour;

                                // Confirmed items keep their stored times until release, where
                                // stopDraging compares them with the new position.
                                if (!terminEntity.getStatus().equals("confirmed")) {
                                    terminEntity.setTimeStart(DateUtil.addFloatTimeToMidnightDate(date, positionStart));
                                    terminEntity.setTimeEnd(DateUtil.addFloatTimeToMidnightDate(date, positionEnd));
                                }

                                redrawBackground();

                                // In the example the reference moves by 60 px, leaving -10 px of
                                // finger offset for the next move.
                                mDragStartY += dragDelta;

                                // scroll only if the finger is near the edges
                                if (Y + getHeight() > scrollerAbsLocationY + scroller.getHeight() && scroller.getScrollY() + scroller.getHeight() < ((View) getParent()).getHeight()
                                        || Y - getHeight() < scrollerAbsLocationY && scroller.getScrollY() > 0) {
                                    scroller.scrollBy(0, dragDelta);
                                    // Scrolling by the same pixels leaves the item at its old
                                    // screen position, so the reference returns to its old Y.
                                    mDragStartY -= dragDelta;
                                    mLastScrolledY = Y;
                                    lastScrollTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Log.d(TAG, "ACTION_UP");
                    // Checked because a tap, or a short press on a confirmed item, ends without
                    // any drag having started.
                    if (mDragging) {
                        stopDraging();
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }


    private class TerminItemGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final String TAG = LogUtil.calculateTag(TerminItemGestureListener.class);

        @Override
        public boolean onDown(MotionEvent e) {
            int Y = (int) e.getRawY();
            // Unconfirmed items start dragging at the first touch; confirmed ones can start only
            // through onLongPress.
            if (!terminEntity.getStatus().equals("confirmed")) {
                startDragingFromPosition(Y);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.d(TAG, "Long press, termin positionStart:" + terminEntity.getTimeStart());
            int Y = (int) event.getRawY();
            switch (terminEntity.getStatus()) {

                case "step 2":
                case "step 3":
                case "step 1":
                    break;

                case "confirmed":
                    break;

            }
            // Any status is selected and starts a drag here. For unconfirmed items this restarts,
            // at the press's Y, the drag that onDown already began.
            mSelected = true;
            startDragingFromPosition(Y);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            boolean res = false;
            Log.d(TAG, "SingleTapConfirmed press, termin positionStart:" + terminEntity.getTimeStart());
            if (isClickable) {
                res = true;
                switch (terminEntity.getStatus()) {

                    case "confirmed":
                        ConfirmActivity.startForEdit(getContext(), terminEntity);
                        break;

                    // Step 2 is advanced to step 3 and saved before the confirm screen opens,
                    // while step 3 is saved as it is. Other statuses, step 1 among them, do
                    // nothing yet still return true.
                    case "step 2":
                        terminEntity.setStatus("step 3");
                        terminEntity.save();
                        ConfirmActivity.start(getContext(), terminEntity);
                        break;

                    case "step 3":
                        terminEntity.save();
                        ConfirmActivity.start(getContext(), terminEntity);
                        break;

                }
            }
            return res;
        }
    }


    // Comparable
    @Override
    public int compareTo(Object another) {
        // Orders by start hour, breaks ties with getTimeForCompare when both items have one, and
        // otherwise reports them equal. This item sorts before any object that is not a
        // TerminItem.
        int res = 0;
        if (another instanceof TerminItem) {
            TerminItem item = (TerminItem) another;
            if (this.getPositionStart() < item.getPositionStart()) {
                res = -1;
            } else if (this.getPositionStart() > item.getPositionStart()) {
                res = 1;
            } else if ((this.getTerminEntity().getTimeForCompare() != null) && (item.getTerminEntity().getTimeForCompare() != null)) {
                res = this.getTerminEntity().getTimeForCompare().compareTo(item.getTerminEntity().getTimeForCompare());
            }
        } else {
            res = -1;
        }
        return res;
    }


    /**
     * Any exception during construction or setup, such as the activity cast in init, is logged,
     * reported and turned into a null return, so callers must skip null items.
     */
    public static TerminItem createTerminItem(Date date, Context c, TerminEntity terminEntity, int column, boolean isClickable) {
        TerminItem terminItem = null;
        try {
            terminItem = new TerminItem(c);
            terminItem.setup(date, terminEntity, column, isClickable);
        } catch (java.lang.Exception e) {
            Log.d(TAG, String.format("DATE = %s", date.toString()));
            LogUtil.reportToDevelopers(e);
            terminItem = null;
        }
        return terminItem;
    }

    public float getPositionStart() {
        return positionStart;
    }

    public float getPositionEnd() {
        return positionEnd;
    }

    public TerminEntity getTerminEntity() {
        return terminEntity;
    }

    public TerminItemGraphNode getTerminItemGraphNode() {
        return terminItemGraphNode;
    }

}
