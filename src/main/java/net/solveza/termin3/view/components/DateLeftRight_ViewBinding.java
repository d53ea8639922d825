/*
 * Connects a DateLeftRight component to the views inside its layout. The constructor looks up each
 * child view under source and stores nine of them in the target's fields. It gives eleven of them
 * click listeners that forward to the target's date and time methods. Each clickable view is also
 * kept in its own field so that unbind can later detach its listener. unbind may run once after
 * construction: it clears the target's fields, the listeners and the stored views, and a second
 * call throws.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class DateLeftRight_ViewBinding<T extends DateLeftRight> implements Unbinder {
  /**
   * The component being bound; it is null after unbind, which is how a repeated unbind is
   * detected.
   */
  protected T target;

  /**
   * Each view field like this one holds a view that received a click listener, so that unbind can
   * remove that listener again.
   */
  private View view2131755250;

  private View view2131755261;

  private View view2131755246;

  private View view2131755247;

  private View view2131755253;

  private View view2131755254;

  private View view2131755256;

  private View view2131755257;

  private View view2131755265;

  private View view2131755266;

  private View view2131755258;

  @UiThread
  public DateLeftRight_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The date text view is both a bound field and a click target. It is looked up once, cast for
    // the field, and then given the listener that opens the date picker.
    view = Utils.findRequiredView(source, R.id.id_c_tv_date, "field 'dateTextView' and method 'chooseDateFromPicker'");
    target.dateTextView = Utils.castView(view, R.id.id_c_tv_date, "field 'dateTextView'", TextView.class);
    view2131755250 = view;
    // DebouncingOnClickListener ignores further clicks until its re-enable has run on the main
    // thread, so a quick double tap calls the target method only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseDateFromPicker();
      }
    });
    target.timeStartEndLinearLayout = Utils.findRequiredViewAsType(source, R.id.id_c_ll_time_period, "field 'timeStartEndLinearLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.id_c_ll_period_end, "field 'timeEndLinearLayout' and method 'chooseTimeEnd'");
    target.timeEndLinearLayout = Utils.castView(view, R.id.id_c_ll_period_end, "field 'timeEndLinearLayout'", LinearLayout.class);
    view2131755261 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseTimeEnd();
      }
    });
    target.hourStartTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_hour_start, "field 'hourStartTextView'", TextView.class);
    target.minutStartTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_minut_start, "field 'minutStartTextView'", TextView.class);
    target.hourEndTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_hour_end, "field 'hourEndTextView'", TextView.class);
    target.minutEndTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_minut_end, "field 'minutEndTextView'", TextView.class);
    target.iconGoToday = Utils.findRequiredViewAsType(source, R.id.id_c_ib_today, "field 'iconGoToday'", ImageButton.class);
    target.iconCalendar = Utils.findRequiredViewAsType(source, R.id.id_c_ib_calendar, "field 'iconCalendar'", ImageButton.class);
    // Previous and next day each have two click targets, a layout and an image button, that call
    // the same method; the clicked view is passed on as p0.
    view = Utils.findRequiredView(source, R.id.id_c_ll_previous, "method 'prevDay'");
    view2131755246 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.prevDay(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_c_ib_previous, "method 'prevDay'");
    view2131755247 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.prevDay(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_c_ll_next, "method 'nextDay'");
    view2131755253 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextDay(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_c_ib_next, "method 'nextDay'");
    view2131755254 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextDay(p0);
      }
    });
    // The same layout and image button pairing is used for stepping the time back and forward.
    view = Utils.findRequiredView(source, R.id.id_c_ll_time_previous, "method 'prevTime'");
    view2131755256 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.prevTime(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_c_ib_time_previous, "method 'prevTime'");
    view2131755257 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.prevTime(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_c_ll_time_next, "method 'nextTime'");
    view2131755265 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextTime(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_c_ib_time_next, "method 'nextTime'");
    view2131755266 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextTime(p0);
      }
    });
    // Tapping the start period calls chooseTimeStart, matching the end period listener set
    // earlier.
    view = Utils.findRequiredView(source, R.id.id_c_ll_period_start, "method 'chooseTimeStart'");
    view2131755258 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseTimeStart();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the target to a local so that the null check and all the clearing use the same
    // reference.
    T target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.dateTextView = null;
    target.timeStartEndLinearLayout = null;
    target.timeEndLinearLayout = null;
    target.hourStartTextView = null;
    target.minutStartTextView = null;
    target.hourEndTextView = null;
    target.minutEndTextView = null;
    target.iconGoToday = null;
    target.iconCalendar = null;

    // Removing each listener drops the view's reference to the anonymous listener and, through it,
    // to target.
    view2131755250.setOnClickListener(null);
    view2131755250 = null;
    view2131755261.setOnClickListener(null);
    view2131755261 = null;
    view2131755246.setOnClickListener(null);
    view2131755246 = null;
    view2131755247.setOnClickListener(null);
    view2131755247 = null;
    view2131755253.setOnClickListener(null);
    view2131755253 = null;
    view2131755254.setOnClickListener(null);
    view2131755254 = null;
    view2131755256.setOnClickListener(null);
    view2131755256 = null;
    view2131755257.setOnClickListener(null);
    view2131755257 = null;
    view2131755265.setOnClickListener(null);
    view2131755265 = null;
    view2131755266.setOnClickListener(null);
    view2131755266 = null;
    view2131755258.setOnClickListener(null);
    view2131755258 = null;

    // Clearing target last marks the binding as used up for the check above.
    this.target = null;
  }
}
