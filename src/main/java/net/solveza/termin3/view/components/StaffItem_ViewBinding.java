/*
 * Binds the name and position text views of a StaffItem from a source view, and nulls them on
 * unbind. Each lookup throws if the id is missing or the view is not a TextView. After one unbind
 * the target is null, and a further call throws.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class StaffItem_ViewBinding<T extends StaffItem> implements Unbinder {
  /**
   * Becomes null once unbind has run.
   */
  protected T target;

  @UiThread
  public StaffItem_ViewBinding(T target, View source) {
    this.target = target;

    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_staff_item_name, "field 'nameTextView'", TextView.class);
    target.positionTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_staff_item_position, "field 'positionTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would find target already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nameTextView = null;
    target.positionTextView = null;

    this.target = null;
  }
}
