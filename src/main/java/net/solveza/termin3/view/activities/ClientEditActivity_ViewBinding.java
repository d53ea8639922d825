/*
 * Binds the name and phone inputs of a ClientEditActivity to the views with those ids, failing
 * when a view is missing or has another type. unbind clears both fields and the target.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

public class ClientEditActivity_ViewBinding<T extends ClientEditActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ClientEditActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.id_a_client_name, "field 'nameEditText'", MaterialEditText.class);
    target.phoneEditText = Utils.findRequiredViewAsType(source, R.id.id_a_client_phone, "field 'phoneEditText'", MaterialEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Clearing the target on the first call makes any later call throw, so the bindings can be
    // cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nameEditText = null;
    target.phoneEditText = null;

    this.target = null;
  }
}
