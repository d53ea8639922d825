/*
 * Generated ButterKnife binder that fills the five edit-text fields of AccountEditActivity from a
 * view tree and clears them again. The constructor runs during ButterKnife.bind, and each lookup
 * throws at once if an id is missing or its view has another type. unbind sets the fields to null
 * and drops the target, so a second unbind throws.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

public class AccountEditActivity_ViewBinding<T extends AccountEditActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind; it is protected so that subclass binders can read it
   * before calling super.unbind.
   */
  protected T target;

  @UiThread
  public AccountEditActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_name, "field 'nameEditText'", MaterialEditText.class);
    target.positionEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_position, "field 'positionEditText'", MaterialEditText.class);
    target.usernameEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_username, "field 'usernameEditText'", MaterialEditText.class);
    target.emailSecondaryEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_email_secondary, "field 'emailSecondaryEditText'", MaterialEditText.class);
    target.phoneEditText = Utils.findRequiredViewAsType(source, R.id.id_a_et_phone, "field 'phoneEditText'", MaterialEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and fails loudly instead of silently nulling fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nameEditText = null;
    target.positionEditText = null;
    target.usernameEditText = null;
    target.emailSecondaryEditText = null;
    target.phoneEditText = null;

    this.target = null;
  }
}
