/*
 * Shows up to five range bars for months, weeks, days, hours and minutes, each in its own row, and
 * lets callers read the amount chosen for each unit. The three-argument constructor inflates the
 * layout and binds the child views. It then reads XML attributes that decide which rows are
 * visible and each bar's tick end and interval. init then places each bar's pin from a saved
 * string preference, capped at that bar's tick end, so it must run after the tick ends are read.
 * The getters read the right pin of each bar.
 */
package net.solveza.termin3.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appyvet.rangebar.RangeBar;

import net.solveza.termin3.R;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;

public class Duration extends LinearLayout {
  
  private static final String TAG = LogUtil.calculateTag(DateLeftRight.class);

  @BindView(R.id.id_c_duration_months)
  RangeBar monthsRangeBar;
  @BindView(R.id.id_c_duration_weeks)
  RangeBar weeksRangeBar;
  @BindView(R.id.id_c_duration_days)
  RangeBar daysRangeBar;
  @BindView(R.id.id_c_duration_hours)
  RangeBar hoursRangeBar;
  @BindView(R.id.id_c_duration_minutes)
  RangeBar minutesRangeBar;
  @BindView(R.id.id_c_layout_months)
  LinearLayout layoutMonths;
  @BindView(R.id.id_c_layout_weeks)
  LinearLayout layoutWeeks;
  @BindView(R.id.id_c_layout_days)
  LinearLayout layoutDays;
  @BindView(R.id.id_c_layout_hours)
  LinearLayout layoutHours;
  @BindView(R.id.id_c_duration_layout_minutes)
  LinearLayout layoutMinutes;
  
  /**
   * These settings are read once from XML in the constructor; init reuses the tick ends to cap
   * saved values.
   */
  private boolean showMonths;
  private float tickEndMonths;
  private float tickIntervalMonths;
  private boolean showWeeks;
  private float tickEndWeeks;
  private float tickIntervalWeeks;
  private boolean showDays;
  private float tickEndDays;
  private float tickIntervalDays;
  private boolean showHours;
  private float tickEndHours;
  private float tickIntervalHours;
  private boolean showMinutes;
  private float tickEndMinutes;
  private float tickIntervalMinutes;

  /**
   * Both shorter constructors delegate to the three-argument one, so every instance is inflated,
   * bound and configured the same way.
   */
  public Duration(final Context context) {
    this(context, null);
  }

  public Duration(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Duration(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    // The layout is inflated into this view before binding, because ButterKnife.bind needs the
    // child views to exist; every bound field is null until then.
    final View view = inflate(context, R.layout.component_duration, this);
    ButterKnife.bind(this, view);

    // obtainStyledAttributes resolves the Duration attributes from attrs against the theme; any
    // attribute that is not set falls back to the default passed to its getter.
    final TypedArray a = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.Duration, 0, 0);

    // Every row is hidden unless its show attribute is true. With the defaults, months range to
    // 12, weeks and days to 14, and hours to 12, all in steps of 1; minutes range to 60 in steps
    // of 15.
    showMonths = a.getBoolean(R.styleable.Duration_dur_a_show_months, false);
    layoutMonths.setVisibility(this.showMonths ? View.VISIBLE : View.GONE);
    tickEndMonths = a.getFloat(R.styleable.Duration_dur_f_tick_end_months, 12f);
    tickIntervalMonths = a.getFloat(R.styleable.Duration_dur_k_tick_interval_months, 1f);
    // Tick end and interval are set on the bar here, before init places its pin, so the pin is
    // positioned after the range is final.
    monthsRangeBar.setTickEnd(tickEndMonths);
    monthsRangeBar.setTickInterval(tickIntervalMonths);
      
    showWeeks = a.getBoolean(R.styleable.Duration_dur_b_show_weeks, false);
    layoutWeeks.setVisibility(this.showWeeks ? View.VISIBLE : View.GONE);
    tickEndWeeks = a.getFloat(R.styleable.Duration_dur_g_tick_end_weeks, 14f);
    tickIntervalWeeks = a.getFloat(R.styleable.Duration_dur_l_tick_interval_weeks, 1f);
    weeksRangeBar.setTickEnd(tickEndWeeks);
    weeksRangeBar.setTickInterval(tickIntervalWeeks);
      
    showDays = a.getBoolean(R.styleable.Duration_dur_c_show_days, false);
    layoutDays.setVisibility(this.showDays ? View.VISIBLE : View.GONE);
    tickEndDays = a.getFloat(R.styleable.Duration_dur_h_tick_end_days, 14f);
    tickIntervalDays = a.getFloat(R.styleable.Duration_dur_m_tick_interval_days, 1f);
    daysRangeBar.setTickEnd(tickEndDays);
    daysRangeBar.setTickInterval(tickIntervalDays);
      
    showHours = a.getBoolean(R.styleable.Duration_dur_d_show_hours, false);
    layoutHours.setVisibility(this.showHours ? View.VISIBLE : View.GONE);
    tickEndHours = a.getFloat(R.styleable.Duration_dur_i_tick_end_hours, 12f);
    tickIntervalHours = a.getFloat(R.styleable.Duration_dur_n_tick_interval_hours, 1f);
    hoursRangeBar.setTickEnd(tickEndHours);
    hoursRangeBar.setTickInterval(tickIntervalHours);
      
    showMinutes = a.getBoolean(R.styleable.Duration_dur_e_show_minutes, false);
    layoutMinutes.setVisibility(showMinutes ? View.VISIBLE : View.GONE);
    tickEndMinutes = a.getFloat(R.styleable.Duration_dur_j_tick_end_minutes, 60f);
    tickIntervalMinutes = a.getFloat(R.styleable.Duration_dur_o_tick_interval_minutes, 15f);
    minutesRangeBar.setTickEnd(tickEndMinutes);
    minutesRangeBar.setTickInterval(tickIntervalMinutes);
    // The TypedArray is recycled once all values are read and must not be read after this.
    a.recycle();
    
    // init runs last because it needs both the bound bars and the tick ends read above.
    init(context);
    
  }
  
  /**
   * For each bar, turns off temporary pins, reads the saved value under its key as a float and
   * sets the seek pin to the smaller of that value and the tick end. For example, a saved weeks
   * value of 20 with tick end 14 puts the pin at 14. A missing key leaves the bar's pin unchanged,
   * except for minutes.
   */
  private void init(final Context context) {

    // Each unit has its own try block, so unreadable text in one preference resets only that bar.
    try {
      monthsRangeBar.setTemporaryPins(false);
      final String monthsDurationString = SharedPrefsUtil.getString(context, "key_duration_months", null);
      if (monthsDurationString != null) {
        final float duration = Float.valueOf(monthsDurationString);
        monthsRangeBar.setSeekPinByValue(Math.min(duration, tickEndMonths));
      }
    } catch (NumberFormatException e) {
      monthsRangeBar.setSeekPinByValue(0);
    }
    
    try {
      weeksRangeBar.setTemporaryPins(false);
      final String weeksDurationString = SharedPrefsUtil.getString(context, "key_duration_weeks", null);
      if (weeksDurationString != null) {
        final float duration = Float.valueOf(weeksDurationString);
        weeksRangeBar.setSeekPinByValue(Math.min(duration, tickEndWeeks));
      }
    } catch (NumberFormatException e) {
      weeksRangeBar.setSeekPinByValue(0);
    }
    
    try {
      daysRangeBar.setTemporaryPins(false);
      final String daysDurationString = SharedPrefsUtil.getString(context, "key_duration_days", null);
      if (daysDurationString != null) {
        final float duration = Float.valueOf(daysDurationString);
        daysRangeBar.setSeekPinByValue(Math.min(duration, tickEndDays));
      }
    } catch (NumberFormatException e) {
      daysRangeBar.setSeekPinByValue(0);
    }
      
    try {
      hoursRangeBar.setTemporaryPins(false);
      final String hoursDurationString = SharedPrefsUtil.getString(context, "key_duration_hours", null);
      if (hoursDurationString != null) {
        final float duration = Float.valueOf(hoursDurationString);
        hoursRangeBar.setSeekPinByValue(Math.min(duration, tickEndHours));
      }
    } catch (NumberFormatException e) {
      hoursRangeBar.setSeekPinByValue(0);
    }
      
    try {
      minutesRangeBar.setTemporaryPins(false);
      final String minutesDurationString = SharedPrefsUtil.getString(context, "key_duration_minutes", null);
      if (minutesDurationString != null) {
        final float duration = Float.valueOf(minutesDurationString);
        minutesRangeBar.setSeekPinByValue(Math.min(duration, tickEndMinutes));
      } else {
        // Only minutes fall back to the duration_default_minutes resource when nothing is saved,
        // and that default is capped at the tick end as well.
        minutesRangeBar.setSeekPinByValue(Math.min(getResources().getInteger(R.integer.duration_default_minutes), tickEndMinutes));
      }
    } catch (NumberFormatException e) {
      minutesRangeBar.setSeekPinByValue(0);
    }

  }
  
  /**
   * Reads the right pin's value of the months bar and converts it with Integer.valueOf. The other
   * four getters do the same for their own bars, and a row hidden by its show attribute still
   * returns its bar's value.
   */
  public Integer getDurationMonths() {
    return Integer.valueOf(monthsRangeBar.getRightPinValue());
  }
  
  public Integer getDurationWeeks() {
    return Integer.valueOf(weeksRangeBar.getRightPinValue());
  }
  
  public Integer getDurationDays() {
    return Integer.valueOf(daysRangeBar.getRightPinValue());
  }
  
  public Integer getDurationHours() {
    return Integer.valueOf(hoursRangeBar.getRightPinValue());
  }
  
  public Integer getDurationMinutes() {
    return Integer.valueOf(minutesRangeBar.getRightPinValue());
  }

}
