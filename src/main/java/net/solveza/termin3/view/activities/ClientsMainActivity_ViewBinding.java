/*
 * Looks up the tab strip and the pager of ClientsMainActivity's view by id and stores them in the
 * activity's fields; unbind clears both so the activity no longer holds the views.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.tabs.SlidingTabLayout;

public class ClientsMainActivity_ViewBinding<T extends ClientsMainActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ClientsMainActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, and names
    // the field in the message.
    target.mSlidingTabLayout = Utils.findRequiredViewAsType(source, R.id.id_a_st_client_tabs, "field 'mSlidingTabLayout'", SlidingTabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.id_a_vp_clients_pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSlidingTabLayout = null;
    target.mViewPager = null;

    this.target = null;
  }
}
