/*
 * Connects OrganizationNewActivity's fields and click handlers to the views found in a given
 * source view. The constructor looks up each view by id, stores the four widget references in the
 * activity and sets debouncing click listeners that call chooseWorkingHoursFrom,
 * chooseWorkingHoursTo and submit. The three clickable views are also kept, so unbind can detach
 * their listeners and clear the activity's fields.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

public class OrganizationNewActivity_ViewBinding<T extends OrganizationNewActivity> implements Unbinder {
  protected T target;

  /**
   * Clickable views are held only so unbind can remove their listeners.
   */
  private View view2131755176;

  private View view2131755177;

  private View view2131755178;

  @UiThread
  public OrganizationNewActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing id fails here at bind time with the quoted field description, and the view's type
    // is checked, instead of leaving a null field.
    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_name, "field 'nameEditText'", MaterialEditText.class);
    target.businessEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_business, "field 'businessEditText'", MaterialEditText.class);
    view = Utils.findRequiredView(source, R.id.id_a_tv_working_hours_from, "field 'workingHoursFromTextView' and method 'chooseWorkingHoursFrom'");
    // This view is both a field and a click source, so it is looked up once and then cast to
    // TextView.
    target.workingHoursFromTextView = Utils.castView(view, R.id.id_a_tv_working_hours_from, "field 'workingHoursFromTextView'", TextView.class);
    view2131755176 = view;
    // DebouncingOnClickListener ignores clicks that arrive before the main thread has run again
    // after the previous click, so a fast double tap opens one picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseWorkingHoursFrom();
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_tv_working_hours_to, "field 'workingHoursToTextView' and method 'chooseWorkingHoursTo'");
    target.workingHoursToTextView = Utils.castView(view, R.id.id_a_tv_working_hours_to, "field 'workingHoursToTextView'", TextView.class);
    view2131755177 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseWorkingHoursTo();
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_b_create_org, "method 'submit'");
    view2131755178 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.nameEditText = null;
    target.businessEditText = null;
    target.workingHoursFromTextView = null;
    target.workingHoursToTextView = null;

    view2131755176.setOnClickListener(null);
    view2131755176 = null;
    view2131755177.setOnClickListener(null);
    view2131755177 = null;
    view2131755178.setOnClickListener(null);
    view2131755178 = null;

    this.target = null;
  }
}
