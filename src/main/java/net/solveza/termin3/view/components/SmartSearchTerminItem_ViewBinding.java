/*
 * Binds the ten child views of a SmartSearchTerminItem from a source view into its fields, and
 * releases them on unbind. Nine lookups also cast to TextView or ImageView, while
 * historyViewVerticalLine stays a plain View. A missing id or a wrong class throws an exception
 * that names the field. unbind clears every field and then the target, so it cannot run twice.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class SmartSearchTerminItem_ViewBinding<T extends SmartSearchTerminItem> implements Unbinder {
  /**
   * Set by the constructor and reset to null by unbind. That null value is what the guard in
   * unbind tests.
   */
  protected T target;

  @UiThread
  public SmartSearchTerminItem_ViewBinding(T target, View source) {
    this.target = target;

    target.serviceNameSchortcut = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_short_service_desc, "field 'serviceNameSchortcut'", TextView.class);
    target.clientName = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_client_name, "field 'clientName'", TextView.class);
    target.staffName = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_staff_name, "field 'staffName'", TextView.class);
    target.phoneNumber = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_client_phone_number, "field 'phoneNumber'", TextView.class);
    target.dateFrom = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_date_from, "field 'dateFrom'", TextView.class);
    target.timeFrom = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_time_from, "field 'timeFrom'", TextView.class);
    target.timeTo = Utils.findRequiredViewAsType(source, R.id.id_c_tv_smart_search_item_time_to, "field 'timeTo'", TextView.class);
    // The only untyped lookup, matching the field's declared View type.
    target.historyViewVerticalLine = Utils.findRequiredView(source, R.id.id_c_v_history_item_type, "field 'historyViewVerticalLine'");
    target.recurringIndicator = Utils.findRequiredViewAsType(source, R.id.id_c_iv_smart_search_item_recurring_indicator, "field 'recurringIndicator'", ImageView.class);
    target.reminderIndicator = Utils.findRequiredViewAsType(source, R.id.id_c_iv_smart_search_item_reminder_indicator, "field 'reminderIndicator'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws, because the first call nulled target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // All ten fields are reset, so the item keeps no references to the old layout's views.
    target.serviceNameSchortcut = null;
    target.clientName = null;
    target.staffName = null;
    target.phoneNumber = null;
    target.dateFrom = null;
    target.timeFrom = null;
    target.timeTo = null;
    target.historyViewVerticalLine = null;
    target.recurringIndicator = null;
    target.reminderIndicator = null;

    // Cleared last, after all the fields.
    this.target = null;
  }
}
