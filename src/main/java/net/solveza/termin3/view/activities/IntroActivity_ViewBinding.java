/*
 * Connects IntroActivity's annotated fields to views in its layout and wires the login,
 * registration and language buttons to gotoLoginActivity, gotoRegistrationActivity and
 * showLanguagePicker. The constructor does every lookup at once and fails with an exception naming
 * the quoted field or method if a view is missing or of the wrong type. It keeps the three button
 * views so unbind can detach their listeners. unbind nulls all six fields, removes the three
 * listeners and clears the target. A second unbind throws.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvitix.aoiplibrary.AndroidObjectItemPicker;
import com.viewpagerindicator.CirclePageIndicator;

import net.solveza.termin3.R;

public class IntroActivity_ViewBinding<T extends IntroActivity> implements Unbinder {
  /**
   * Cleared by unbind; a null value marks bindings that have already been released.
   */
  protected T target;

  /**
   * The three clickable views are kept only so unbind can remove their listeners.
   */
  private View logInView;
  private View registerView;
  private View languageView;

  @UiThread
  public IntroActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.pager = Utils.findRequiredViewAsType(source, R.id.id_a_vp_pager, "field 'pager'", ViewPager.class);
    target.circleIndicator = Utils.findRequiredViewAsType(source, R.id.id_a_vpi_indicator, "field 'circleIndicator'", CirclePageIndicator.class);
    // Fetched once as a plain View so the same reference fills the logIn field and receives the
    // debounced click listener.
    view = Utils.findRequiredView(source, R.id.id_a_b_intro_login, "field 'logIn' and method 'gotoLoginActivity'");
    target.logIn = Utils.castView(view, R.id.id_a_b_intro_login, "field 'logIn'", Button.class);
    logInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoLoginActivity(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.id_a_b_intro_register, "field 'register' and method 'gotoRegistrationActivity'");
    target.register = Utils.castView(view, R.id.id_a_b_intro_register, "field 'register'", Button.class);
    registerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoRegistrationActivity(p0);
      }
    });
    // The language button has no field in IntroActivity; it is bound only to route its clicks to
    // showLanguagePicker.
    view = Utils.findRequiredView(source, R.id.id_a_b_intro_language, "method 'showLanguagePicker'");
    languageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLanguagePicker(p0);
      }
    });
    target.introBackground = Utils.findRequiredViewAsType(source, R.id.id_a_i_background, "field 'introBackground'", ImageView.class);
    // All lookups finish in the constructor, so every field, including the picker used in
    // makeLanguagePicker, is set as soon as binding returns.
    target.mAndroidObjectItemPicker = Utils.findRequiredViewAsType(source, R.id.picker_ui_view, "field 'mAndroidObjectItemPicker'", AndroidObjectItemPicker.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Stops a second unbind, which would otherwise fail on the cleared listener views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pager = null;
    target.circleIndicator = null;
    target.logIn = null;
    target.register = null;
    target.introBackground = null;
    target.mAndroidObjectItemPicker = null;

    // Detaching the listeners drops the references from the buttons back to the activity held
    // through target.
    logInView.setOnClickListener(null);
    logInView = null;
    registerView.setOnClickListener(null);
    registerView = null;
    languageView.setOnClickListener(null);
    languageView = null;

    this.target = null;
  }
}
