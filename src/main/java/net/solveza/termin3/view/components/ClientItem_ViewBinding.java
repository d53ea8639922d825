/*
 * Binds the three ClientItem views by id into the item's fields and clears them again on unbind.
 * The constructor needs a view tree holding all three ids. unbind works only once, since a second
 * call finds the target already cleared and throws.
 */
package net.solveza.termin3.view.components;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class ClientItem_ViewBinding<T extends ClientItem> implements Unbinder {
  protected T target;

  @UiThread
  public ClientItem_ViewBinding(T target, View source) {
    this.target = target;

    // The required lookups fail with an exception naming the field when the id is absent or the
    // view has the wrong type.
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_client_item_name, "field 'nameTextView'", TextView.class);
    target.phoneTextView = Utils.findRequiredViewAsType(source, R.id.id_c_tv_client_item_phone, "field 'phoneTextView'", TextView.class);
    target.clientViewVerticalLine = Utils.findRequiredView(source, R.id.id_c_v_client_item_type, "field 'clientViewVerticalLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nameTextView = null;
    target.phoneTextView = null;
    target.clientViewVerticalLine = null;

    this.target = null;
  }
}
