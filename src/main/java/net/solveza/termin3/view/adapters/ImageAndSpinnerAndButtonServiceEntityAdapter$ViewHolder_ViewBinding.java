/*
 * Binds three TextView fields of an adapter row holder to child views of the row, looking each up
 * by its resource id, and clears them again on unbind. The constructor stores the target and fills
 * its fields. unbind then sets those fields and the stored target back to null, so a second unbind
 * call throws.
 */
package net.solveza.termin3.view.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class ImageAndSpinnerAndButtonServiceEntityAdapter$ViewHolder_ViewBinding<T extends ImageAndSpinnerAndButtonServiceEntityAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ImageAndSpinnerAndButtonServiceEntityAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the row has no view with this id,
    // or that view is not a TextView.
    target.serviceNameSchortcut = Utils.findRequiredViewAsType(source, R.id.id_c_tv_service_item_short_desc, "field 'serviceNameSchortcut'", TextView.class);
    target.serviceName = Utils.findRequiredViewAsType(source, R.id.id_c_tv_service_item_service_name, "field 'serviceName'", TextView.class);
    target.serviceDuration = Utils.findRequiredViewAsType(source, R.id.id_c_tv_service_item_time, "field 'serviceDuration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Once the target is cleared, a repeated call stops here and does not touch the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.serviceNameSchortcut = null;
    target.serviceName = null;
    target.serviceDuration = null;

    this.target = null;
  }
}
