/*
 * Shows the reminders of one appointment as a list and opens the single-reminder screen, either
 * for a tapped row or, through the add button, for a new default reminder. onCreateView takes the
 * appointment from the hosting ReminderActivity, shows a central progress indicator and starts a
 * background query whose result fills the list on the main thread. The kept Subscription lets
 * onDestroyView drop a load that is still running. The adapter field is shared between the load
 * callbacks and the row tap handler, and it is reset when the view goes, so the next view starts
 * with a fresh adapter and touch listener. Both tap paths hand a reminder to the activity, which
 * then switches to its reminder fragment.
 */
package net.solveza.termin3.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.github.clans.fab.FloatingActionButton;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.utils.DividerItemDecoration;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.activities.ReminderActivity;
import net.solveza.termin3.view.adapters.ReminderAdapter;
import net.solveza.termin3.view.custom.RecyclerItemTouchListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Must be hosted by a ReminderActivity: onCreateView, the load and both tap paths cast
 * getActivity() to it without a check, so any other host makes them throw ClassCastException.
 */
public class ReminderListFragment extends Fragment {

    /**
     * Debugging
     */
    private static final String TAG = LogUtil.calculateTag(ReminderListFragment.class);
    /**
     * Handed to each LogUtil.log call in this class and taken from the application's per-class
     * debug setting.
     */
    private static final boolean debug = Termin3Application.isClassInDebugMode(ReminderListFragment.class);

    /**
     * Views, Adapters and Unbinder's
     */
    @BindView(R.id.id_f_tab_rv_reminder_recyclerView) RecyclerView recyclerView;
    /**
     * Bound in onCreateView and set visible by setupFab; its clicks reach onFabClick.
     */
    @BindView(R.id.id_a_fab_add_reminder) FloatingActionButton fabAddReminder;
    /**
     * Set by ButterKnife.bind in onCreateView and used in onDestroyView, which sets the bound view
     * fields back to null.
     */
    private Unbinder unbinder;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Null until the view's first successful load. Whether it is null decides between setAdapter
     * plus a new touch listener and a plain swapAdapter.
     */
    private ReminderAdapter mAdapter;
    /**
     * Holds the load started by the latest onCreateView. onDestroyView reads it without a null
     * check, which works because onCreateView always assigns it through setupRecyclerView.
     */
    private Subscription subscription;

    /**
     * Data
     */
    private TerminEntity terminOriginal;


    // ================================================================================================================
    // Lifecycle
    // ================================================================================================================

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtil.log(debug, TAG, "REMINDER ReminderListFragment.onCreateView");
        final View rootView = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Read before setupComponents(), because both the reminder query and the past-appointment
        // toasts use terminOriginal. It may be null; setupFab() guards for that, the query passes
        // it on as is.
        terminOriginal = ((ReminderActivity) getActivity()).getTerminOriginal();

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Tells the RecyclerView that changes in the adapter's content do not change its own size,
        // so it can skip a relayout when rows change.
        recyclerView.setHasFixedSize(true);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // This runs before the layout manager is set below, yet the adapter still arrives after
        // it: results are posted to the main thread, so they are delivered only after onCreateView
        // has returned.
        setupComponents();

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        return rootView;
    }

    /**
     * Starts the load first, so the progress indicator is up before any past-appointment toast
     * appears.
     */
    private void setupComponents() {
        setupRecyclerView();
        setupFab();
    }

    /**
     * A non-recurring appointment is checked against its own end, and a recurring one against the
     * end of its recurring meta. The two checks exclude each other on isRecurring, so at most one
     * toast shows. The button is made visible in every case, including a null or past appointment.
     */
    private void setupFab() {
        if (terminOriginal != null && !terminOriginal.isRecurring() && terminOriginal.hasEnded()) {
            ToastUtil.showLongToast(getActivity(), getString(R.string.reminder_appointment_in_past), false);
        }
        if (terminOriginal != null && terminOriginal.isRecurring() && terminOriginal.getRecurringMeta().hasEnded()) {
            ToastUtil.showLongToast(getActivity(), getString(R.string.reminder_recurring_in_past), false);
        }

        fabAddReminder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running is dropped, as its callbacks touch the views unbound below, and its
        // progress hidden here, as it won't end itself; the next view loads again.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            ProgressUtil.hideProgressCentral(getActivity());
        }
        // Sets recyclerView and fabAddReminder to null, so it has to come after the unsubscribe
        // above; otherwise a late callback would dereference a null list.
        unbinder.unbind();
        // A new view gets its adapter and touch listener anew from its first load
        mAdapter = null;
        LogUtil.log(debug, TAG, "REMINDER ReminderListFragment.onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log(debug, TAG, "REMINDER ReminderListFragment.onResume");
    }


    // ================================================================================================================
    // Menu
    // ================================================================================================================

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Sets the activity title from the string resource, followed by a small grey superscript
        // symbol rendered through StringUtil.fromHtml. No menu items are inflated here.
        getActivity().setTitle(StringUtil.fromHtml(
                getResources().getString(R.string.activity_reminder_main_title) +
                        "<sup><small><font color='#bdbdbd'>\u03b2</font></small></sup>"));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only the search id is handled here, and only with a placeholder toast. Every item still
        // goes to super, so the return value is whatever the base class returns.
        if (id == R.id.id_menu_action_search) { // search
            ToastUtil.showShortToast(getContext(), "Search reminder list coming soon!");
        }
        return super.onOptionsItemSelected(item);
    }


    // ================================================================================================================
    // Adapter, RecyclerView etc.
    // ================================================================================================================

    private void setupRecyclerView() {
        // Hidden again by onCompleted, by onError, or by onDestroyView when it drops a running
        // load; onNext alone does not hide it.
        ProgressUtil.showProgressCentral(getActivity());

        // The query runs only when this is subscribed below, and then on the new thread chosen by
        // subscribeOn.
        Observable rxObservableReminders = Observable.create(new Observable.OnSubscribe<List<ReminderEntity>>() {
            @Override
            public void call(Subscriber<? super List<ReminderEntity>> subscriber) {
                List<ReminderEntity> reminders = null;
                try {
                    // The helper's list is passed to onNext as returned, null included. Any
                    // exception is reported and then turned into onError, so the main-thread
                    // subscriber handles it rather than the worker thread.
                    reminders = ReminderHelper.getRemindersForTermin(terminOriginal);
                    subscriber.onNext(reminders);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });

        // Delivery is bound to the activity's DESTROY event, so results that arrive after the
        // activity is destroyed are dropped; onDestroyView drops them when only this view goes.
        subscription = rxObservableReminders
                .subscribeOn(Schedulers.newThread()) // needed for background (native android threading)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(((ReminderActivity) getActivity()).<List<ReminderEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<List<ReminderEntity>>() {
                            @Override
                            public void onCompleted() {
                                ProgressUtil.hideProgressCentral(getActivity());
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.d(TAG, "Rx error: " + e.getMessage());
                                // Only a view that already shows a list gets it replaced by an
                                // empty one. If the first load fails, neither an adapter nor a
                                // touch listener is set, so the list stays blank until the view is
                                // created again.
                                if (mAdapter != null) {
                                    mAdapter = new ReminderAdapter(getActivity(), new LinkedList<ReminderEntity>());
                                    recyclerView.swapAdapter(mAdapter, true);
                                }
                                ProgressUtil.hideProgressCentral(getActivity());
                            }

                            @Override
                            public void onNext(List<ReminderEntity> reminders) {
                                // Later loads swap in a new adapter, and the touch listener is
                                // added only once per view, on its first load. The listener reads
                                // the mAdapter field at tap time, so it always resolves positions
                                // against the current adapter.
                                if (mAdapter != null) {
                                    mAdapter = new ReminderAdapter(getActivity(), reminders);
                                    recyclerView.swapAdapter(mAdapter, true);
                                } else {
                                    mAdapter = new ReminderAdapter(getActivity(), reminders);
                                    recyclerView.setAdapter(mAdapter);
                                    recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
                                        @Override
                                        public void OnItemClick(View view, int position) {
                                            // A row tap passes the row's reminder, never null, so
                                            // startReminderFragment opens it as is instead of
                                            // creating a default.
                                            startReminderFragment(mAdapter.getItemAt(position));
                                        }

                                        @Override
                                        public void OnItemLongClick(View view, int position) {
                                        }
                                    }));
                                }
                            }
                        }

                );
    }

    /**
     * Returns the current adapter: null before the view's first load and after onDestroyView.
     */
    public ReminderAdapter getmAdapter() {
        return mAdapter;
    }



    // ================================================================================================================
    // Activity & Fragment Intent Starter
    // ================================================================================================================

    private void startReminderFragment(ReminderEntity reminderEntity) {
        ReminderEntity reminderEntityToBeUsed;
        // A null argument means a new reminder, built by ReminderHelper for the current
        // appointment with the fixed arguments "sms", "client" and false. The chosen reminder is
        // set on the activity before goToReminderFragment, so the reminder fragment finds it
        // there.
        if (reminderEntity == null) {
            reminderEntityToBeUsed = ReminderHelper.createDefaultReminder(getActivity(), terminOriginal, "sms", "client", false);
        } else {
            reminderEntityToBeUsed = reminderEntity;
        }

        ((ReminderActivity) getActivity()).setReminderEntity(reminderEntityToBeUsed);
        ((ReminderActivity) getActivity()).goToReminderFragment();
    }


    // ================================================================================================================
    // View events
    // ================================================================================================================
    @OnClick({R.id.id_a_fab_add_reminder})
    public void onFabClick(View v) {
        // Passes null, which startReminderFragment turns into a new default reminder.
        startReminderFragment(null);
    }

}
