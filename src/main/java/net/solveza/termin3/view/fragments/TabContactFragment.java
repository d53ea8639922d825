/*
 * Lists device contacts from the database in one tab, but only when a stored preference allows
 * reading contacts; otherwise it shows an empty list. Each onStart shows a central progress
 * indicator, runs the query on a new thread and delivers the result to the main thread. There, a
 * view's first result sets the adapter and touch listener, and later results swap the adapter.
 * onStop drops a load that is still running, and onDestroyView unbinds the list and resets the
 * adapter for the next view. newInstance stores page and title in the arguments, which onCreate
 * reads back. A row tap only logs the contact's name.
 */
package net.solveza.termin3.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientDeviceEntity;
import net.solveza.termin3.utils.DividerItemDecoration;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.adapters.ContactPhoneAdapter;
import net.solveza.termin3.view.custom.RecyclerItemTouchListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TabContactFragment extends Fragment {

    /**
     * Debugging
     */
    private static final String TAG = LogUtil.calculateTag(TabContactFragment.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(TabContactFragment.class);

    /**
     * Views, Adapters and Unbinder's
     */
    @BindView(R.id.id_f_tab_rv_contacts_recyclerView) RecyclerView contactsRecyclerView;
    /**
     * Null until the view's first successful load and again after onDestroyView. Whether it is
     * null decides between attaching the touch listener and a plain swap.
     */
    private ContactPhoneAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Unbinder unbinder;
    /**
     * Reassigned by each onStart. onStop reads it without a null check, which works because
     * onStart always runs before onStop.
     */
    private Subscription subscription;

    /**
     * Data & Flags
     **/
    private int page;
    private String title;


    /**
     * Factory method to return new instance
     */
    public static TabContactFragment newInstance(int page, String fragmentTitle) {
        TabContactFragment termin3PhoneContactFragment = new TabContactFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", fragmentTitle);
        termin3PhoneContactFragment.setArguments(args);
        return termin3PhoneContactFragment;
    }

    // store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance. A missing page key gives 1 here, where the client tab defaults to 0.
        page = getArguments().getInt("someInt", 1);
        title = getArguments().getString("someTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cast to ViewGroup, so the layout's root element must be one.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_contacts, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        contactsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // relayout.
        contactsRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        contactsRecyclerView.setLayoutManager(mLayoutManager);

        // mark our views so that we know which tab is being clicked on or created
        rootView.setTag(Integer.valueOf(1));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets contactsRecyclerView to null; onStop has already dropped any running load, so no
        // callback reaches the list after this.
        unbinder.unbind();
        // A new view gets its adapter and touch listener anew from its first load
        mAdapter = null;
    }

    /**
     * Returns the current adapter: null before the view's first load and after onDestroyView.
     */
    public ContactPhoneAdapter getmAdapter() {
        return mAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a preference changed while the tab was stopped takes effect when
        // the tab returns.
        setup();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A load still running is dropped before the view can be unbound, and its progress hidden
        // here, as it won't end itself; onStart loads again.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            ProgressUtil.hideProgressCentral(getActivity());
        }
    }

    private void setup() {
        // Hidden again by onCompleted, by onError, or by onStop when it drops a running load.
        ProgressUtil.showProgressCentral(getActivity());
        // Taken on the main thread before the load starts, so the worker thread reads the
        // preference through this captured context and never calls getActivity() itself.
        final Context context = getActivity().getApplicationContext();

        Observable rxObservableClientsDevice = Observable.create(new Observable.OnSubscribe<List<ClientDeviceEntity>>() {
            @Override
            public void call(Subscriber<? super List<ClientDeviceEntity>> subscriber) {
                LinkedList<ClientDeviceEntity> contacts = null;
                try {
                    // When the preference is off or unset, the default is false and an empty list
                    // is sent instead of querying. The load still completes normally, hides the
                    // progress and shows no rows.
                    if (SharedPrefsUtil.getBoolean(context, "pref_contacts_read_allowed", false)) {
                        contacts = CouchDbFacade.getInstance().getClientsDeviceByName(null);
                    } else {
                        contacts = new LinkedList<>();
                    }
                    subscriber.onNext(contacts);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        // Kept so that onStop can drop the load before the view is unbound.
        subscription = rxObservableClientsDevice
                .subscribeOn(Schedulers.newThread()) // needed for background (native android threading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ClientDeviceEntity>>() {
                               @Override
                               public void onCompleted() {
                                   ProgressUtil.hideProgressCentral(getActivity());
                               }

                               @Override
                               public void onError(Throwable e) {
                                   Log.d(TAG, "Rx error: " + e.getMessage());
                                   // Only a view that already shows contacts gets an empty list
                                   // swapped in. If the first load fails, no adapter and no touch
                                   // listener are set until the next onStart loads successfully.
                                   if (mAdapter != null) {
                                       mAdapter = new ContactPhoneAdapter(getActivity(), new LinkedList<ClientDeviceEntity>());
                                       contactsRecyclerView.swapAdapter(mAdapter, true);
                                   }
                                   ProgressUtil.hideProgressCentral(getActivity());
                               }

                               @Override
                               public void onNext(List<ClientDeviceEntity> phoneContacts) {
                                   // A view's first result attaches the adapter and the touch
                                   // listener. Later results only swap adapters, so the listener is
                                   // attached once per view.
                                   if (mAdapter != null) {
                                       mAdapter = new ContactPhoneAdapter(getActivity(), phoneContacts);
                                       contactsRecyclerView.swapAdapter(mAdapter, true);
                                   } else {
                                       mAdapter = new ContactPhoneAdapter(getActivity(), phoneContacts);
                                       contactsRecyclerView.setAdapter(mAdapter);
                                       contactsRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), contactsRecyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
                                           @Override
                                           public void OnItemClick(View view, int position) {
                                               // The contact is looked up in the adapter current at
                                               // tap time. Its name is only logged under the tag
                                               // "TabContact", and no screen is opened.
                                               Log.d("TabContact", "Device Contact: " + mAdapter.getItemAt(position).getName());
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

}
