/*
 * Binds the fourteen child views of a reminder row into the matching fields of a ReminderItem, and
 * later releases them. The constructor finds each view by resource id inside the given source view
 * and stores it on the target. A view that is missing, or is of the wrong class, makes ButterKnife
 * throw an exception naming the field. unbind then nulls every field and drops the target, so the
 * target can no longer reach the views through this binding. Each instance can be unbound only
 * once.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class ReminderItem_ViewBinding<T extends ReminderItem> implements Unbinder {
  /**
   * Non-null from construction until unbind. A null value is how a second unbind call is detected.
   */
  protected T target;

  @UiThread
  public ReminderItem_ViewBinding(T target, View source) {
    // The target is stored before the lookups, so unbind can always reach it. Views are searched
    // in source, not in the target itself, so source must already contain the inflated reminder
    // layout.
    this.target = target;

    // verticalLine is declared as a plain View, so no class check is needed. The string argument
    // only appears in the exception message.
    target.verticalLine = Utils.findRequiredView(source, R.id.id_c_v_reminder_item_type, "field 'verticalLine'");
    // The AsType variant also casts the found view to ImageView and throws if the view in the
    // layout is of another class. The lines below work the same way with their own classes.
    target.reminderTypeImageView = Utils.findRequiredViewAsType(source, R.id.id_c_iv_reminder_type, "field 'reminderTypeImageView'", ImageView.class);
    target.clientNameTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_client_name, "field 'clientNameTextView'", TextView.class);
    target.clientPhoneTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_client_phone, "field 'clientPhoneTextView'", TextView.class);
    target.reminderStatusButton = Utils.findRequiredViewAsType(source, R.id.id_c_b_reminder_status, "field 'reminderStatusButton'", Button.class);
    target.terminDateTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_termin_date, "field 'terminDateTextView'", TextView.class);
    target.recurringIndicatorImageView = Utils.findRequiredViewAsType(source, R.id.id_c_iv_reminder_item_termin_recurring_indicator, "field 'recurringIndicatorImageView'", ImageView.class);
    target.terminTimeFromTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_termin_item_time_from, "field 'terminTimeFromTextView'", TextView.class);
    target.beforeTypeDescTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_frequency_description, "field 'beforeTypeDescTextView'", TextView.class);
    target.reminderDateTimeLinearLayout = Utils.findRequiredViewAsType(source, R.id.id_c_ll_reminder_item_date_time, "field 'reminderDateTimeLinearLayout'", LinearLayout.class);
    target.reminderDateTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_date, "field 'reminderDateTextView'", TextView.class);
    target.reminderDateTextAtView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_at, "field 'reminderDateTextAtView'", TextView.class);
    target.reminderRecurringIndicatorImageView = Utils.findRequiredViewAsType(source, R.id.id_c_iv_reminder_item_reminder_recurring_indicator, "field 'reminderRecurringIndicatorImageView'", ImageView.class);
    target.reminderTimeTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_reminder_item_time, "field 'reminderTimeTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads the field once into a local, so the null check and the clearing below act on the same
    // object.
    T target = this.target;
    // Rejects a second unbind: the first call already set target to null at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each field stops the item from holding views that belong to a layout it no longer
    // uses.
    target.verticalLine = null;
    target.reminderTypeImageView = null;
    target.clientNameTextView = null;
    target.clientPhoneTextView = null;
    target.reminderStatusButton = null;
    target.terminDateTextView = null;
    target.recurringIndicatorImageView = null;
    target.terminTimeFromTextView = null;
    target.beforeTypeDescTextView = null;
    target.reminderDateTimeLinearLayout = null;
    target.reminderDateTextView = null;
    target.reminderDateTextAtView = null;
    target.reminderRecurringIndicatorImageView = null;
    target.reminderTimeTextView = null;

    // Cleared last, after every field is reset. Any later unbind call then fails the check above.
    this.target = null;
  }
}
