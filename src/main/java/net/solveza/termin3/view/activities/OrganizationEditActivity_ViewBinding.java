/*
 * Connects OrganizationEditActivity's views to its fields and handlers. The two MaterialEditText
 * fields are looked up and assigned, and each working-hours TextView is stored in its field and
 * given a click listener that opens the matching time picker. Unbind nulls all four fields and
 * removes both listeners, then clears the target so a second unbind fails.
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

public class OrganizationEditActivity_ViewBinding<T extends OrganizationEditActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can detach the click listeners set in the constructor.
   */
  private View workingHoursFromView;
  private View workingHoursToView;

  @UiThread
  public OrganizationEditActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_name, "field 'nameEditText'", MaterialEditText.class);
    target.businessEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_business, "field 'businessEditText'", MaterialEditText.class);
    View view;
    // One lookup serves both the field and the click handler, and the description names both so a
    // missing id reports each use.
    view = Utils.findRequiredView(source, R.id.id_a_tv_working_hours_from, "field 'workingHoursFromTextView' and method 'chooseWorkingHoursFrom'");
    // castView throws if the view with this id is not a TextView, naming the field.
    target.workingHoursFromTextView = Utils.castView(view, R.id.id_a_tv_working_hours_from, "field 'workingHoursFromTextView'", TextView.class);
    workingHoursFromView = view;
    // The debouncing listener ignores rapid repeated clicks, so one tap opens a single picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The handler takes no View argument, so the clicked view is not passed on.
        target.chooseWorkingHoursFrom();
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_tv_working_hours_to, "field 'workingHoursToTextView' and method 'chooseWorkingHoursTo'");
    target.workingHoursToTextView = Utils.castView(view, R.id.id_a_tv_working_hours_to, "field 'workingHoursToTextView'", TextView.class);
    workingHoursToView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseWorkingHoursTo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nameEditText = null;
    target.businessEditText = null;
    target.workingHoursFromTextView = null;
    target.workingHoursToTextView = null;

    workingHoursFromView.setOnClickListener(null);
    workingHoursFromView = null;
    workingHoursToView.setOnClickListener(null);
    workingHoursToView = null;

    this.target = null;
  }
}
