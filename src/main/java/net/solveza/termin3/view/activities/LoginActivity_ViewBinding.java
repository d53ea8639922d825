/*
 * Connects LoginActivity's views to its fields and handlers. The constructor looks up both
 * EditTexts and the three clickable views in the given source view, assigns the fields, and
 * attaches click listeners that call submit, gotoRegistration and needHelp. The clickable views
 * are kept so unbind can detach their listeners and null both fields, after which the binding
 * cannot be used again.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the listeners set in the constructor.
   */
  private View submitView;
  private View gotoRegistrationView;
  private View needHelpView;

  @UiThread
  public LoginActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // A required lookup throws if the id is absent from the layout or the view has another type,
    // naming the field in the message.
    target.email = Utils.findRequiredViewAsType(source, R.id.id_a_et_email, "field 'email'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.id_a_et_password, "field 'password'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.id_a_b_login, "method 'submit'");
    submitView = view;
    // The debouncing listener ignores rapid repeated clicks, so a quick double tap does not start
    // two login requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_tv_goto_registration, "method 'gotoRegistration'");
    gotoRegistrationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoRegistration(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_tv_need_help, "method 'needHelp'");
    needHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.needHelp(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.email = null;
    target.password = null;

    submitView.setOnClickListener(null);
    submitView = null;
    gotoRegistrationView.setOnClickListener(null);
    gotoRegistrationView = null;
    needHelpView.setOnClickListener(null);
    needHelpView = null;

    this.target = null;
  }
}
