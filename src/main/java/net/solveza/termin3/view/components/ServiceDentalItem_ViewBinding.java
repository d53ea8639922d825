/*
 * Binds the shortcut, name and duration text views of a ServiceDentalItem from a source view, and
 * clears them on unbind. Each lookup casts the view to TextView and throws if the id is missing or
 * the view has another class. unbind may run only once, because it nulls the target after clearing
 * the fields.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class ServiceDentalItem_ViewBinding<T extends ServiceDentalItem> implements Unbinder {
  /**
   * Null only after unbind. This is the marker the unbind guard checks.
   */
  protected T target;

  @UiThread
  public ServiceDentalItem_ViewBinding(T target, View source) {
    this.target = target;

    target.serviceNameSchortcut = Utils.findRequiredViewAsType(source, R.id.id_c_tv_service_dental_item_short_desc, "field 'serviceNameSchortcut'", TextView.class);
    target.serviceName = Utils.findRequiredViewAsType(source, R.id.id_c_tv_service_dental_item_service_name, "field 'serviceName'", TextView.class);
    target.serviceDuration = Utils.findRequiredViewAsType(source, R.id.id_c_tv_service_dental_item_time, "field 'serviceDuration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.serviceNameSchortcut = null;
    target.serviceName = null;
    target.serviceDuration = null;

    // Reset after the three fields, which marks this binding as used up.
    this.target = null;
  }
}
