/*
 * Shows a selected day with previous and next arrows. When the dlr_show_time attribute enables it,
 * it also shows a start and end time that can be stepped in 15-minute moves or chosen from picker
 * dialogs. The day, start and end live in three fields shared by all handlers; apart from
 * setupIfEmpty, only setDate and setTimePeriod write them, refresh the texts and notify the
 * listener when a value really changes. The step handlers and pickers read these stored values, so
 * setupIfEmpty and setDate must have supplied them first, and setDate keeps every day inside the
 * bounds DateScroller reports.
 */
package net.solveza.termin3.view.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.utils.ComponentUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LanguageUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.components.datescroller.DateScroller;

public class DateLeftRight extends LinearLayout {

    private static final String TAG = LogUtil.calculateTag(DateLeftRight.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(DateLeftRight.class);

    private static String DATE_FORMAT = "EEEE, dd MMM yyyy"; // Monday, 08 Feb 2016
    /**
     * Hour and minute patterns are picked by the user's 24-hour preference; both minute patterns
     * are the same, and 12-hour display adds the "a" marker separately.
     */
    private static String TIME_FORMAT_HOUR_24 = "HH";
    private static String TIME_FORMAT_HOUR_12 = "hh";
    private static String TIME_FORMAT_MINUT_24 = "mm";
    private static String TIME_FORMAT_MINUT_12 = "mm";
    private static String TIME_FORMAT_AM_PM = "a";

    /**
     * Text color for days before today; colorDateCurrentAndFuture is used for today and later.
     */
    public int colorTextDefault;
    public int colorDateCurrentAndFuture;

    @BindView(R.id.id_c_tv_date) TextView dateTextView;
    @BindView(R.id.id_c_tv_hour_start) TextView hourStartTextView;
    @BindView(R.id.id_c_tv_hour_end) TextView hourEndTextView;
    @BindView(R.id.id_c_tv_minut_start) TextView minutStartTextView;
    @BindView(R.id.id_c_tv_minut_end) TextView minutEndTextView;
    @BindView(R.id.id_c_ib_today) ImageButton iconGoToday;
    @BindView(R.id.id_c_ib_calendar) ImageButton iconCalendar;
    @BindView(R.id.id_c_ll_time_period) LinearLayout timeStartEndLinearLayout;
    @BindView(R.id.id_c_ll_period_end) LinearLayout timeEndLinearLayout;

    /**
     * Set only by setupIfEmpty; while null, changes are still displayed but nobody is notified.
     */
    private DateLeftRightListener listener;

    /**
     * Current start and end of the time period and the selected day with its time trimmed;
     * setTimePeriod also moves dateComponent to the start's day.
     */
    private Date startTimeComponent;
    private Date endTimeComponent;
    private Date dateComponent;
    /**
     * Read from the dlr_show_time attribute; false hides the whole time row.
     */
    private boolean showTime;

    public DateLeftRight(Context context) {
        this(context, null);
    }

    public DateLeftRight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // The colors and touch listeners are set up only on this path, after the three-argument
        // constructor has inflated and bound the views.
        colorTextDefault = getResources().getColor(R.color.text_default);
        colorDateCurrentAndFuture = getResources().getColor(R.color.gray900);

        showTime = StringUtil.isBooleanTrue(ComponentUtil.loadAttributes(context, attrs, R.styleable.DateLeftRight, R.styleable.DateLeftRight_dlr_show_time));
        if (!showTime) {
            timeStartEndLinearLayout.setVisibility(GONE);
        }

        // Raw touch handling gives pressed feedback: down tints the icon lighter, up or cancel
        // restores the tint, and the jump to today runs only when the finger lifted near where it
        // went down.
        iconGoToday.setOnTouchListener(new OnTouchListener() {
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for down, up and cancel claims the gesture, so the later up event
                // reaches this listener.
                boolean handled = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    iconGoToday.setColorFilter(ContextCompat.getColor(context, R.color.gray400), PorterDuff.Mode.SRC_ATOP);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    float endX = event.getX();
                    float endY = event.getY();
                    iconGoToday.setColorFilter(ContextCompat.getColor(context, R.color.gray600), PorterDuff.Mode.SRC_ATOP);

                    LogUtil.log(debug, TAG, "goToday");
                    if (isAClick(startX, endX, startY, endY)) {
                        // Jumping to today notifies the listener only if the day actually changes.
                        setDate(new Date(), true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    iconGoToday.setColorFilter(ContextCompat.getColor(context, R.color.gray600), PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Moves are left unhandled.
                    handled = false;
                }
                return handled;
            }
        });

            // Same press feedback as the today icon, but a click opens the date picker.
            iconCalendar.setOnTouchListener(new OnTouchListener() {
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    iconCalendar.setColorFilter(ContextCompat.getColor(context, R.color.gray400), PorterDuff.Mode.SRC_ATOP);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    float endX = event.getX();
                    float endY = event.getY();
                    iconCalendar.setColorFilter(ContextCompat.getColor(context, R.color.gray600), PorterDuff.Mode.SRC_ATOP);

                    LogUtil.log(debug, TAG, "goOnCalendar");
                    if (isAClick(startX, endX, startY, endY)) {
                        chooseDateFromPicker();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    iconCalendar.setColorFilter(ContextCompat.getColor(context, R.color.gray600), PorterDuff.Mode.SRC_ATOP);
                } else {
                    handled = false;
                }
                return handled;
            }
        });
    }

    /**
     * A gesture counts as a click when the finger moved at most 24 pixels on each axis; for
     * example, down at (10, 10) and up at (30, 40) moves 30 vertically and is rejected.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        if (differenceX > 24 || differenceY > 24) {
            return false;
        }
        return true;
    }

    public DateLeftRight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflation and binding must come first, since the showTime check below touches a bound
        // view.
        init(context);

        showTime = StringUtil.isBooleanTrue(ComponentUtil.loadAttributes(context, attrs, R.styleable.DateLeftRight, R.styleable.DateLeftRight_dlr_show_time));
        if (!showTime) {
            timeStartEndLinearLayout.setVisibility(GONE);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // ButterKnife binds both the fields and the @OnClick handlers to the inflated tree.
        View root = inflater.inflate(R.layout.component_date_left_right, this);
        ButterKnife.bind(this, root);
    }

    public void setupIfEmpty(Date startTime, Date endTime, DateLeftRightListener listener) {
        // Only the first call with a non-null listener takes effect; later calls keep the existing
        // listener and times. It neither sets the day nor updates any text.
        if (this.listener == null) {
            this.listener = listener;
            startTimeComponent = startTime;
            endTimeComponent = endTime;
        }
    }

    @OnClick({R.id.id_c_ib_left_prev, R.id.id_c_ll_left_prev})
    public void prevDay(View view) {
        // Steps one day back; setDate rejects the move with a toast when it would pass the lower
        // bound.
        setDate(DateUtil.addDays(dateComponent, -1), true);
    }

    @OnClick({R.id.id_c_ib_right_next, R.id.id_c_ll_right_next})
    public void nextDay(View view) {
        setDate(DateUtil.addDays(dateComponent, 1), true);
    }

    @OnClick({R.id.id_c_ib_left_prev_time, R.id.id_c_ll_left_prev_time})
    public void prevTime(View view) {
        // Both ends move by 15 minutes, so the period length is kept.
        Date newTimeStart = DateUtil.addMinutes(startTimeComponent, -15);
        Date newTimeEnd = DateUtil.addMinutes(endTimeComponent, -15);

        // Crossing midnight, for example a start of 00:10 becoming 23:55, first moves the day back
        // so the date row follows the time.
        if (!DateUtil.isSameDay(startTimeComponent, newTimeStart)) {
            Date dayBefore = dateComponent;
            setDate(DateUtil.addDays(dateComponent, -1), true);
            // setDate refuses a day beyond the scroller's bounds; the time then stays as well.
            if (dayBefore.equals(dateComponent)) {
                return;
            }
        }

        // setTimePeriod also resets dateComponent to the new start's day.
        setTimePeriod(newTimeStart, newTimeEnd, true);
    }

    @OnClick({R.id.id_c_ib_right_next_time, R.id.id_c_ll_right_next_time})
    public void nextTime(View view) {
        Date newTimeStart = DateUtil.addMinutes(startTimeComponent, 15);
        Date newTimeEnd = DateUtil.addMinutes(endTimeComponent, 15);

        // A start of 23:50 stepped to 00:05 lands on the next day, so the day advances before the
        // time.
        if (!DateUtil.isSameDay(startTimeComponent, newTimeStart)) {
            Date dayBefore = dateComponent;
            setDate(DateUtil.addDays(dateComponent, 1), true);
            // setDate refuses a day beyond the scroller's bounds; the time then stays as well.
            if (dayBefore.equals(dateComponent)) {
                return;
            }
        }

        setTimePeriod(newTimeStart, newTimeEnd, true);
    }

    public void setDate(Date date, boolean enableListener) {
        // A day passes when it is neither before the lower bound nor after the upper bound, so
        // both bounds are inclusive.
        if (!DateUtil.isDay1BeforeDay2(date, DateScroller.getDateBoundMin(getContext()))
                && !DateUtil.isDay1BeforeDay2(DateScroller.getDateBoundMax(getContext()), date)) {

            // The date text uses the locale of the user's language preference, with "en" as the
            // fallback code.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, LanguageUtil.getLocaleFromString(SharedPrefsUtil.getString(getContext(), "pref_active_user_language", "en")));
            dateTextView.setText(sdf.format(date));

            // Days before today get the default text color; today and later days get the other
            // color.
            if (DateUtil.isDay1BeforeDay2(date, new Date())) {
                dateTextView.setTextColor(colorTextDefault);
            } else {
                dateTextView.setTextColor(colorDateCurrentAndFuture);
            }

            // The stored day changes, and the listener fires, only on the first call or when the
            // new date falls on another day, so setting the same day again is silent. The listener
            // receives the date as passed, while the field keeps only the day.
            if (dateComponent == null || (date != null && !DateUtil.isSameDay(date, dateComponent))) {
                dateComponent = DateUtil.trimTime(date);
                if (listener != null && enableListener) {
                    listener.onDateChanged(date);
                    Log.d(TAG, String.format("Date changed to %s", DateUtil.getTimeAsString(date, false)));
                }
            }

            // The today shortcut is hidden while today is shown.
            showGoTodayShortcutIcon(date);
        } else {
            // An out-of-range date leaves every field and text unchanged.
            ToastUtil.showShortToast(getContext(), getContext().getString(R.string.date_left_right_limit));
        }
    }

    public void setTimePeriod(Date startTime, Date endTime, boolean enableListener) {
        boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(getContext());
        // In 12-hour mode the minute field also carries the AM/PM marker as a small superscript,
        // built through HTML.
        SimpleDateFormat sdfHour = new SimpleDateFormat(isTimeFormat24h ? TIME_FORMAT_HOUR_24 : TIME_FORMAT_HOUR_12);
        SimpleDateFormat sdfMinut = new SimpleDateFormat(isTimeFormat24h ? TIME_FORMAT_MINUT_24 : TIME_FORMAT_MINUT_12);
        SimpleDateFormat sdfAmPm = new SimpleDateFormat(TIME_FORMAT_AM_PM);

        if (isTimeFormat24h) {
            hourStartTextView.setText(sdfHour.format(startTime));
            minutStartTextView.setText(sdfMinut.format(startTime));
            hourEndTextView.setText(sdfHour.format(endTime));
            minutEndTextView.setText(sdfMinut.format(endTime));
        } else {
            hourStartTextView.setText(sdfHour.format(startTime));
            hourEndTextView.setText(sdfHour.format(endTime));
            minutStartTextView.setText(StringUtil.fromHtml(sdfMinut.format(startTime) + "<small><sup>" + sdfAmPm.format(startTime) + "</sup></small>"));
            minutEndTextView.setText(StringUtil.fromHtml(sdfMinut.format(endTime) + "<small><sup>" + sdfAmPm.format(endTime) + "</sup></small>"));
        }

        // The texts are refreshed on every call, but the fields change and the listener fires only
        // when both times are non-null and the pair differs from the stored one.
        if (startTime != null && endTime != null && !(startTime.equals(startTimeComponent) && endTime.equals(endTimeComponent))) {
            startTimeComponent = startTime;
            endTimeComponent = endTime;

            // The selected day follows the period start, so a time change can move dateComponent
            // without onDateChanged firing.
            dateComponent = DateUtil.trimTime(startTime);

            if (listener != null && enableListener) {
                listener.onTimeChanged(startTime, endTime);
                Log.d(TAG, String.format("Start Date changed to %s", DateUtil.getTimeAsString(startTime, isTimeFormat24h)));
                Log.d(TAG, String.format("End Date changed to %s", DateUtil.getTimeAsString(endTime, isTimeFormat24h)));
            }
        }
    }

    public void setTimePeriodColor(int color) {
        hourStartTextView.setTextColor(color);
        minutStartTextView.setTextColor(color);
        hourEndTextView.setTextColor(color);
        minutEndTextView.setTextColor(color);
    }

    @OnClick(R.id.id_c_tv_date)
    public void chooseDateFromPicker() {
        // The picker opens on the stored day, so dateComponent must be set before the date is
        // tapped.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // The chosen day goes through setDate, so the same range check and
                        // listener rules apply.
                        setDate(DateUtil.getDate(year, monthOfYear, dayOfMonth), true);
                    }
                }, DateUtil.getYear(dateComponent),
                DateUtil.getMonth(dateComponent),
                DateUtil.getDayOfMonth(dateComponent)
        );

        Calendar today = Calendar.getInstance();
        Calendar min = Calendar.getInstance();
        min.setTime(DateScroller.getDateBoundMin(getContext()));
        Calendar max = Calendar.getInstance();
        max.setTime(DateScroller.getDateBoundMax(getContext()));
        // Today is highlighted, and the selectable range matches the bounds setDate enforces.
        dpd.setHighlightedDays(new Calendar[]{today});
        dpd.setMinDate(min);
        dpd.setMaxDate(max);
        dpd.setOkText(getResources().getString(R.string.dialog_button_confirm));
        dpd.setCancelText(getResources().getString(R.string.dialog_button_cancel));

        // The context is cast to Activity without a check here, so the view must be hosted by an
        // Activity for this tap.
        dpd.show(((Activity) getContext()).getFragmentManager(), "DATE_LEFT_RIGHT:DATE_PICKER_DIALOG");
    }

    public Date getStartTimeComponent() {
        return startTimeComponent;
    }

    public Date getEndTimeComponent() {
        return endTimeComponent;
    }

    public Date getDateComponent() {
        return dateComponent;
    }

    @OnClick(R.id.id_c_tv_hour_start)
    public void chooseTimeStart() {
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        Date startNew = DateUtil.setHoursAndMinutes(startTimeComponent, hourOfDay, minute);
                        // The end shifts by the same number of minutes as the start, keeping the
                        // length; for example, 10:00 to 11:00 with a new start of 10:30 gives a
                        // difference of 30 and an end of 11:30.
                        Date endNew = DateUtil.addMinutes(endTimeComponent, (int) (startNew.getTime() - startTimeComponent.getTime()) / 60000);
                        setTimePeriod(startNew, endNew, true);
                    }}

                , DateUtil.getHours(startTimeComponent)
                , DateUtil.getMinutes(startTimeComponent)
                , SharedPrefsUtil.getPrefTimeFormatIs24(getContext())
        );

        // The dialog is shown only when the context is an Activity; otherwise the tap does
        // nothing.
        if (getContext() instanceof Activity) {
            dpd.setOkText(getResources().getString(R.string.dialog_button_confirm));
            dpd.setCancelText(getResources().getString(R.string.dialog_button_cancel));
            dpd.show(((Activity) getContext()).getFragmentManager(), "DATE_LEFT_RIGHT:DATE_PICKER_DIALOG:START");
        }
    }

    @OnClick(R.id.id_c_tv_hour_end)
    public void chooseTimeEnd() {
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        // Only the end moves here; the start is not adjusted.
                        setTimePeriod(startTimeComponent, DateUtil.setHoursAndMinutes(endTimeComponent, hourOfDay, minute), true);
                    }}

                , DateUtil.getHours(endTimeComponent)
                , DateUtil.getMinutes(endTimeComponent)
                , SharedPrefsUtil.getPrefTimeFormatIs24(getContext())
        );

        if (getContext() instanceof Activity) {
            dpd.show(((Activity) getContext()).getFragmentManager(), "DATE_LEFT_RIGHT:DATE_PICKER_DIALOG:END");
        }
    }

    private void showGoTodayShortcutIcon(Date date) {
        if (DateUtil.isSameDay(DateUtil.today(), date)) {
            iconGoToday.setVisibility(GONE);
        } else {
            iconGoToday.setVisibility(VISIBLE);
        }
    }

    public void showEndTime(boolean indShowEndTime) {
        // Hides or shows only the end-time block, leaving the rest of the time row as it is.
        if (indShowEndTime) {
            timeEndLinearLayout.setVisibility(VISIBLE);
        } else {
            timeEndLinearLayout.setVisibility(GONE);
        }
    }

    /**
     * setDate and setTimePeriod call these when enableListener is true and the value really
     * changed; setTimePeriod never calls onDateChanged, even when it moves the day.
     */
    public interface DateLeftRightListener {
        void onDateChanged(Date date);
        void onTimeChanged(Date timeStart, Date timeEnd);
    }
}
