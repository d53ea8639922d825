/*
 * Connects a ReminderListFragment to its layout. The constructor finds the list and the add button
 * in the given root view, stores them in the fragment's fields and routes button clicks to
 * onFabClick through a debouncing listener. unbind clears those fields and the click listener, and
 * it throws IllegalStateException if it is called a second time.
 */
package net.solveza.termin3.view.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;

import net.solveza.termin3.R;

public class ReminderListFragment_ViewBinding<T extends ReminderListFragment> implements Unbinder {
  protected T target;

  /**
   * Holds the button view so that unbind can remove its click listener after the fragment's field
   * has been cleared.
   */
  private View view2131755411;

  @UiThread
  public ReminderListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.id_f_tab_rv_reminder_recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.id_a_fab_add_reminder, "field 'fabAddReminder' and method 'onFabClick'");
    target.fabAddReminder = Utils.castView(view, R.id.id_a_fab_add_reminder, "field 'fabAddReminder'", FloatingActionButton.class);
    view2131755411 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabClick(p0);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;
    target.fabAddReminder = null;

    view2131755411.setOnClickListener(null);
    view2131755411 = null;

    this.target = null;
  }
}
