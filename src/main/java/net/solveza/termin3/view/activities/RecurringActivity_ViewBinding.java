/*
 * Connects RecurringActivity's @BindView fields and its onChooseCustom handler to the views of the
 * inflated layout, and removes those connections again. The constructor looks up each view by id
 * and fails with the field's name if it is absent or of the wrong type. unbind clears every field
 * and the click listener, and it works only once: a second call throws IllegalStateException.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

public class RecurringActivity_ViewBinding<T extends RecurringActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so that unbind can remove the click listener set on this view.
   */
  private View customFreqView;

  @UiThread
  public RecurringActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.confirmRecurringSpinner = Utils.findRequiredViewAsType(source, R.id.id_a_recurring_recurring_spinner, "field 'confirmRecurringSpinner'", ImageAndSpinnerAndButton.class);
    target.confirmRecurringPeriodSpinner = Utils.findRequiredViewAsType(source, R.id.id_a_recurring_recurring_period_spinner, "field 'confirmRecurringPeriodSpinner'", ImageAndSpinnerAndButton.class);
    target.startDateLeftRight = Utils.findRequiredViewAsType(source, R.id.id_a_recurring_date_left_right_start_date, "field 'startDateLeftRight'", DateLeftRight.class);
    target.untilDateLeftRight = Utils.findRequiredViewAsType(source, R.id.id_a_recurring_date_left_right_until_date, "field 'untilDateLeftRight'", DateLeftRight.class);
    target.occurrancesMaterialEditText = Utils.findRequiredViewAsType(source, R.id.id_a_recurring_material_edit_text_occurrances, "field 'occurrancesMaterialEditText'", MaterialEditText.class);
    target.untilLinearLayout = Utils.findRequiredViewAsType(source, R.id.id_a_ll_recurring_until, "field 'untilLinearLayout'", LinearLayout.class);
    target.recurringMetaDescription = Utils.findRequiredViewAsType(source, R.id.id_a_tv_recurring_description, "field 'recurringMetaDescription'", TextView.class);
    // One view serves both a field and a click handler, so it is found once as a plain View and
    // then cast for the field.
    view = Utils.findRequiredView(source, R.id.id_a_recurring_custom_freq, "field 'customFreqLayout' and method 'onChooseCustom'");
    target.customFreqLayout = Utils.castView(view, R.id.id_a_recurring_custom_freq, "field 'customFreqLayout'", RelativeLayout.class);
    customFreqView = view;
    // DebouncingOnClickListener ignores a click that repeats too quickly, so a rapid double tap
    // opens the custom dialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChooseCustom(p0);
      }
    });
    target.customFreqSummary = Utils.findRequiredViewAsType(source, R.id.id_f_tv_recurring_custom_freq_summary, "field 'customFreqSummary'", TextView.class);
    target.fabConfirm = Utils.findRequiredViewAsType(source, R.id.id_a_recurring_fab_confirm, "field 'fabConfirm'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.confirmRecurringSpinner = null;
    target.confirmRecurringPeriodSpinner = null;
    target.startDateLeftRight = null;
    target.untilDateLeftRight = null;
    target.occurrancesMaterialEditText = null;
    target.untilLinearLayout = null;
    target.recurringMetaDescription = null;
    target.customFreqLayout = null;
    target.customFreqSummary = null;
    target.fabConfirm = null;

    // The listener is removed so the view no longer holds a reference to the activity through the
    // click handler.
    customFreqView.setOnClickListener(null);
    customFreqView = null;

    this.target = null;
  }
}
