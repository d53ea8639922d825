/*
 * Fills TabRemindersByStatusFragment's recyclerView field from the view tree under source, then
 * clears it on unbind. unbind may be called once; afterwards target is null and another call
 * throws.
 */
package net.solveza.termin3.view.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class TabRemindersByStatusFragment_ViewBinding<T extends TabRemindersByStatusFragment> implements Unbinder {
  protected T target;

  @UiThread
  public TabRemindersByStatusFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the id is missing or not a RecyclerView, naming the field in the message.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.id_f_tab_rv_reminders_by_status_recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;

    this.target = null;
  }
}
