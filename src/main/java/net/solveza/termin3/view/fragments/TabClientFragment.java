/*
 * Lists the clients stored in the database in one tab and opens the client editor for a tapped
 * row. Each onStart shows a central progress indicator and runs the client query on a new thread,
 * delivering the list to the main thread. There, a view's first result sets the adapter and touch
 * listener, and later results only swap the adapter. onStop drops a load that is still running.
 * The view is bound in onCreateView and released in onDestroyView, which also resets the adapter.
 * newInstance stores page and title in the arguments, which onCreate reads back.
 */
package net.solveza.termin3.view.fragments;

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
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.utils.DividerItemDecoration;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.view.activities.ClientEditActivity;
import net.solveza.termin3.view.adapters.ClientAdapter;
import net.solveza.termin3.view.custom.RecyclerItemTouchListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TabClientFragment extends Fragment {

    /**
     * Debugging
     */
    private static final String TAG = LogUtil.calculateTag(TabClientFragment.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(TabClientFragment.class);

    /**
     * Views, Adapters and Unbinder's
     */
    @BindView(R.id.id_f_tab_rv_clients_recyclerView) RecyclerView clientsRecyclerView;
    /**
     * Null until the view's first successful load and again after onDestroyView. Whether it is
     * null decides between attaching the touch listener and a plain swap.
     */
    private ClientAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Unbinder unbinder;
    /**
     * Reassigned by each onStart. onStop reads it without a null check, which works because
     * onStart always runs before onStop.
     */
    private Subscription subscription;

    /**
     * Data
     **/
    private int page;
    private String title;


    /**
     * The keys "someInt" and "someTitle" must match the ones onCreate reads; a page stored under
     * any other key comes back as 0.
     */
    public static TabClientFragment newInstance(int page, String fragmentTitle) {
        TabClientFragment termin3ClientFragment = new TabClientFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", fragmentTitle);
        termin3ClientFragment.setArguments(args);
        return termin3ClientFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance. A missing page key gives 0.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_client, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        clientsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // relayout.
        clientsRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        clientsRecyclerView.setLayoutManager(mLayoutManager);

        // mark our views so that we know which tab is being clicked on or created
        rootView.setTag(Integer.valueOf(0));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets clientsRecyclerView to null, so no load may still deliver after this; onStop has
        // already dropped any running load by this point.
        unbinder.unbind();
        // A new view gets its adapter and touch listener anew from its first load
        mAdapter = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the tab reloads the clients and replaces the
        // adapter with the new result.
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

        Observable rxObservableClients = Observable.create(new Observable.OnSubscribe<List<ClientEntity>>() {
            @Override
            public void call(Subscriber<? super List<ClientEntity>> subscriber) {
                LinkedList<ClientEntity> clients = null;
                try {
                    // The facade is asked with a null name, and its list goes to onNext as
                    // returned. Any exception is reported and then passed to onError, where the
                    // main-thread subscriber handles it.
                    clients = CouchDbFacade.getInstance().getClientCouchdbByName(null);
                    subscriber.onNext(clients);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });
        // Kept so that onStop can drop the load before the view is unbound.
        subscription = rxObservableClients
                .subscribeOn(Schedulers.newThread()) // needed for background (native android threading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ClientEntity>>() {
                               @Override
                               public void onCompleted() {
                                   ProgressUtil.hideProgressCentral(getActivity());
                               }

                               @Override
                               public void onError(Throwable e) {
                                   Log.d(TAG, "Rx error: " + e.getMessage());
                                   // Only a view that already shows clients gets an empty list
                                   // swapped in. If the first load fails, no adapter and no touch
                                   // listener are set until the next onStart loads successfully.
                                   if (mAdapter != null) {
                                       mAdapter = new ClientAdapter(getActivity(), new LinkedList<ClientEntity>());
                                       clientsRecyclerView.swapAdapter(mAdapter, true);
                                   }
                                   ProgressUtil.hideProgressCentral(getActivity());
                               }

                               @Override
                               public void onNext(final List<ClientEntity> clients) {
                                   // The touch listener is attached only with the view's first
                                   // adapter. Later loads just swap the adapter, so the listener
                                   // is not stacked.
                                   if (mAdapter != null) {
                                       mAdapter = new ClientAdapter(getActivity(), clients);
                                       clientsRecyclerView.swapAdapter(mAdapter, true);
                                   } else {
                                       mAdapter = new ClientAdapter(getActivity(), clients);
                                       clientsRecyclerView.setAdapter(mAdapter);
                                       clientsRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), clientsRecyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
                                           @Override
                                           public void OnItemClick(View view, int position) {
                                               // The row is looked up in the adapter current at tap
                                               // time, and only that client's id is passed on to
                                               // the editor.
                                               ClientEditActivity.start(getActivity(), mAdapter.getItemAt(position).getId());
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
    public ClientAdapter getmAdapter() {
        return mAdapter;
    }

}
