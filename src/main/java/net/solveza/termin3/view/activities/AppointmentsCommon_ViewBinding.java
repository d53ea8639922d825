/*
 * Connects the six view fields of an AppointmentsCommon, from the staff spinner to the progress
 * bar, to the views with the matching ids inside a source view, and clears them again. The
 * constructor looks up each id and casts the view to the field's type.
 * Utils.findRequiredViewAsType fails when a view is missing or has another type. unbind sets every
 * field and the stored target to null.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.datescroller.DateScroller;
import net.solveza.termin3.view.components.terminpanel.ScrollViewLockable;
import net.solveza.termin3.view.components.terminpanel.TerminPanelViewGroup;

public class AppointmentsCommon_ViewBinding<T extends AppointmentsCommon> implements Unbinder {
  protected T target;

  @UiThread
  public AppointmentsCommon_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is given the field name, so a failure names the field that could not be bound.
    target.staffSpinner = Utils.findRequiredViewAsType(source, R.id.id_a_staff_spinner, "field 'staffSpinner'", ImageAndSpinnerAndButton.class);
    target.dateLeftRight = Utils.findRequiredViewAsType(source, R.id.id_a_date_left_right, "field 'dateLeftRight'", DateLeftRight.class);
    target.dateScroller = Utils.findRequiredViewAsType(source, R.id.id_a_date_scroller, "field 'dateScroller'", DateScroller.class);
    target.terminPanelScroller = Utils.findRequiredViewAsType(source, R.id.id_a_termin_panel_scroller, "field 'terminPanelScroller'", ScrollViewLockable.class);
    target.terminPanel = Utils.findRequiredViewAsType(source, R.id.id_a_termin_panel, "field 'terminPanel'", TerminPanelViewGroup.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.id_a_termin_panel_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // After the first unbind the target is null, so a second call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.staffSpinner = null;
    target.dateLeftRight = null;
    target.dateScroller = null;
    target.terminPanelScroller = null;
    target.terminPanel = null;
    target.progressBar = null;

    this.target = null;
  }
}
