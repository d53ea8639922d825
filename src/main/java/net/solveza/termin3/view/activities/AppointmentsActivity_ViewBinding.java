/*
 * Generated ButterKnife binder for AppointmentsActivity that lets the parent binder bind the
 * shared views, then binds the add button and routes its clicks to onFabClick. unbind reads the
 * target before the parent clears it, then removes the click listener and drops the held view.
 */
package net.solveza.termin3.view.activities;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;

import net.solveza.termin3.R;

public class AppointmentsActivity_ViewBinding<T extends AppointmentsActivity> extends AppointmentsCommon_ViewBinding<T> {
  private View fabNewTerminView;

  @UiThread
  public AppointmentsActivity_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    view = Utils.findRequiredView(source, R.id.id_a_fab_add_termin, "field 'fabNewTermin' and method 'onFabClick'");
    target.fabNewTermin = Utils.castView(view, R.id.id_a_fab_add_termin, "field 'fabNewTermin'", FloatingActionButton.class);
    fabNewTerminView = view;
    // The debouncing listener drops rapid repeat clicks, so a single tap starts the service
    // chooser only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read before super.unbind because the parent binder sets this.target to null.
    T target = this.target;

    super.unbind();

    target.fabNewTermin = null;

    fabNewTerminView.setOnClickListener(null);
    fabNewTerminView = null;
  }
}
