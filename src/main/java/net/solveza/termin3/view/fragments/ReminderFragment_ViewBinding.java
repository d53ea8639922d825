/*
 * Connects ReminderFragment's annotated view fields to views in the given layout and routes clicks
 * on the custom-reminder layout to onChooseCustom. The fragment keeps the returned Unbinder and
 * calls unbind in onDestroyView. That call nulls every bound field, removes the click listener and
 * makes this object unusable afterward.
 */
package net.solveza.termin3.view.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

public class ReminderFragment_ViewBinding<T extends ReminderFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener from the same view.
   */
  private View customReminderLayoutView;

  @UiThread
  public ReminderFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.reminderSpinner = Utils.findRequiredViewAsType(source, R.id.id_f_reminder_spinner, "field 'reminderSpinner'", ImageAndSpinnerAndButton.class);
    target.materialEditReminderTextTemplate = Utils.findRequiredViewAsType(source, R.id.id_f_reminder_message_template, "field 'materialEditReminderTextTemplate'", MaterialEditText.class);
    target.reminderSummary = Utils.findRequiredViewAsType(source, R.id.id_a_tv_reminder_summary_description, "field 'reminderSummary'", TextView.class);
    target.customReminderSummary = Utils.findRequiredViewAsType(source, R.id.id_f_tv_custom_reminder_summary, "field 'customReminderSummary'", TextView.class);
    // Looked up as a plain View first, so one reference both fills the typed field and receives
    // the listener.
    view = Utils.findRequiredView(source, R.id.id_f_ll_custom_reminder_layout, "field 'customReminderLayout' and method 'onChooseCustom'");
    target.customReminderLayout = Utils.castView(view, R.id.id_f_ll_custom_reminder_layout, "field 'customReminderLayout'", LinearLayout.class);
    customReminderLayoutView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so one tap opens at
    // most one custom-duration dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChooseCustom(p0);
      }
    });
    target.buttonScheduled = Utils.findRequiredViewAsType(source, R.id.id_f_b_reminder_scheduled_button, "field 'buttonScheduled'", Button.class);
    target.buttonSent = Utils.findRequiredViewAsType(source, R.id.id_f_b_reminder_sent_button, "field 'buttonSent'", Button.class);
    target.buttonFailed = Utils.findRequiredViewAsType(source, R.id.id_f_b_reminder_failed_button, "field 'buttonFailed'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails fast, because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.reminderSpinner = null;
    target.materialEditReminderTextTemplate = null;
    target.reminderSummary = null;
    target.customReminderSummary = null;
    target.customReminderLayout = null;
    target.buttonScheduled = null;
    target.buttonSent = null;
    target.buttonFailed = null;

    customReminderLayoutView.setOnClickListener(null);
    customReminderLayoutView = null;

    this.target = null;
  }
}
