/*
 * Connects RateActivity's three buttons to rateUs, later and never through debouncing click
 * listeners, looking each view up by id in the source view. The views are kept in fields so unbind
 * can detach their listeners. unbind throws if the bindings were already cleared.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class RateActivity_ViewBinding<T extends RateActivity> implements Unbinder {
  protected T target;

  private View view2131755183;

  private View view2131755184;

  private View view2131755185;

  @UiThread
  public RateActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing id fails here at bind time with the quoted method name, instead of leaving a
    // button without a handler.
    view = Utils.findRequiredView(source, R.id.id_a_b_rate, "method 'rateUs'");
    view2131755183 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rateUs(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_b_later, "method 'later'");
    view2131755184 = view;
    // The debouncing listener ignores a second click that comes before the main thread runs again,
    // so the activity does not finish twice from one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.later(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_b_never, "method 'never'");
    view2131755185 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.never(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    view2131755183.setOnClickListener(null);
    view2131755183 = null;
    view2131755184.setOnClickListener(null);
    view2131755184 = null;
    view2131755185.setOnClickListener(null);
    view2131755185 = null;

    // Clearing target last is what makes a second unbind call hit the check above.
    this.target = null;
  }
}
