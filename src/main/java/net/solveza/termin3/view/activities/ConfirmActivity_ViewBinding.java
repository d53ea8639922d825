/*
 * Connects ConfirmActivity's fields to the views in its layout and routes taps on the confirm
 * floating button to onTerminConfirmed. The constructor looks up each view by id under the source
 * view. It fails with an exception naming the quoted field when a view is missing or of the wrong
 * type. It also keeps the button so its listener can be removed later. unbind undoes this: it
 * nulls every bound field, detaches the click listener and drops the target. Calling unbind a
 * second time throws.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.materialedittext.MaterialAutoCompleteTextView;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

public class ConfirmActivity_ViewBinding<T extends ConfirmActivity> implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value means the bindings have already
   * been released.
   */
  protected T target;

  /**
   * Holds the confirm button view so unbind can remove the click listener set on it.
   */
  private View view2131755160;

  @UiThread
  public ConfirmActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing id or a view of another class raises an exception that
    // includes the quoted description, so a layout change is caught when the screen is bound.
    target.confirmServiceSpinner = Utils.findRequiredViewAsType(source, R.id.id_a_confirm_service_spinner, "field 'confirmServiceSpinner'", ImageAndSpinnerAndButton.class);
    target.confirmStaffSpinner = Utils.findRequiredViewAsType(source, R.id.id_a_confirm_user_spinner, "field 'confirmStaffSpinner'", ImageAndSpinnerAndButton.class);
    target.confirmRecurringSpinner = Utils.findRequiredViewAsType(source, R.id.id_a_confirm_recurring_spinner, "field 'confirmRecurringSpinner'", ImageAndSpinnerAndButton.class);
    target.dateLeftRight = Utils.findRequiredViewAsType(source, R.id.id_a_confirm_confirm_date_left_right, "field 'dateLeftRight'", DateLeftRight.class);
    target.materialAutoCompleteTextViewUserInput = Utils.findRequiredViewAsType(source, R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input, "field 'materialAutoCompleteTextViewUserInput'", MaterialAutoCompleteTextView.class);
    target.materialEditTextMobileInput = Utils.findRequiredViewAsType(source, R.id.id_a_confirm_confirm_material_edit_text_mobile_input, "field 'materialEditTextMobileInput'", MaterialEditText.class);
    target.materialAutoCompleteTextViewNote = Utils.findRequiredViewAsType(source, R.id.id_a_tv_confirm_note, "field 'materialAutoCompleteTextViewNote'", MaterialAutoCompleteTextView.class);
    // The button is fetched once as a plain View so the same reference serves both the fabConfirm
    // field and the click listener; the description names both uses.
    view = Utils.findRequiredView(source, R.id.id_a_fab_confirm, "field 'fabConfirm' and method 'onTerminConfirmed'");
    target.fabConfirm = Utils.castView(view, R.id.id_a_fab_confirm, "field 'fabConfirm'", FloatingActionButton.class);
    view2131755160 = view;
    // The debouncing listener ignores further clicks until the pending one has been handled, so a
    // quick double tap calls onTerminConfirmed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTerminConfirmed(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise dereference the cleared listener view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.confirmServiceSpinner = null;
    target.confirmStaffSpinner = null;
    target.confirmRecurringSpinner = null;
    target.dateLeftRight = null;
    target.materialAutoCompleteTextViewUserInput = null;
    target.materialEditTextMobileInput = null;
    target.materialAutoCompleteTextViewNote = null;
    target.fabConfirm = null;

    // Removing the listener breaks the link from the view back to the activity that the anonymous
    // listener holds through target.
    view2131755160.setOnClickListener(null);
    view2131755160 = null;

    this.target = null;
  }
}
