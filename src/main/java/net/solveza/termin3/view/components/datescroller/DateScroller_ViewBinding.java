/*
 * Connects DateScroller's recycler view field to the view with its layout id when constructed, and
 * clears that field again on unbind.
 */
package net.solveza.termin3.view.components.datescroller;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.solveza.termin3.R;

public class DateScroller_ViewBinding<T extends DateScroller> implements Unbinder {
  protected T target;

  @UiThread
  public DateScroller_ViewBinding(T target, View source) {
    this.target = target;

    target.dateRecyclerView = Utils.findRequiredViewAsType(source, R.id.id_c_rv_date_recyclerView, "field 'dateRecyclerView'", SnappyRecyclerView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.dateRecyclerView = null;

    this.target = null;
  }
}
