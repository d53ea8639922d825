/*
 * Connects a Duration component to its five range bars and five row layouts. The constructor looks
 * each one up under source by id and assigns it to the target's field, and unbind nulls those
 * fields and the target. findRequiredViewAsType throws when an id is missing or the view has
 * another type. unbind may run only once; a second call finds target null and throws.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appyvet.rangebar.RangeBar;

import net.solveza.termin3.R;

public class Duration_ViewBinding<T extends Duration> implements Unbinder {
  /**
   * The target is null after unbind, and the check on it is what rejects a second unbind.
   */
  protected T target;

  @UiThread
  public Duration_ViewBinding(T target, View source) {
    this.target = target;

    target.monthsRangeBar = Utils.findRequiredViewAsType(source, R.id.id_c_duration_months, "field 'monthsRangeBar'", RangeBar.class);
    target.weeksRangeBar = Utils.findRequiredViewAsType(source, R.id.id_c_duration_weeks, "field 'weeksRangeBar'", RangeBar.class);
    target.daysRangeBar = Utils.findRequiredViewAsType(source, R.id.id_c_duration_days, "field 'daysRangeBar'", RangeBar.class);
    target.hoursRangeBar = Utils.findRequiredViewAsType(source, R.id.id_c_duration_hours, "field 'hoursRangeBar'", RangeBar.class);
    target.minutesRangeBar = Utils.findRequiredViewAsType(source, R.id.id_c_duration_minutes, "field 'minutesRangeBar'", RangeBar.class);
    target.layoutMonths = Utils.findRequiredViewAsType(source, R.id.id_c_layout_months, "field 'layoutMonths'", LinearLayout.class);
    target.layoutWeeks = Utils.findRequiredViewAsType(source, R.id.id_c_layout_weeks, "field 'layoutWeeks'", LinearLayout.class);
    target.layoutDays = Utils.findRequiredViewAsType(source, R.id.id_c_layout_days, "field 'layoutDays'", LinearLayout.class);
    target.layoutHours = Utils.findRequiredViewAsType(source, R.id.id_c_layout_hours, "field 'layoutHours'", LinearLayout.class);
    target.layoutMinutes = Utils.findRequiredViewAsType(source, R.id.id_c_duration_layout_minutes, "field 'layoutMinutes'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.monthsRangeBar = null;
    target.weeksRangeBar = null;
    target.daysRangeBar = null;
    target.hoursRangeBar = null;
    target.minutesRangeBar = null;
    target.layoutMonths = null;
    target.layoutWeeks = null;
    target.layoutDays = null;
    target.layoutHours = null;
    target.layoutMinutes = null;

    this.target = null;
  }
}
