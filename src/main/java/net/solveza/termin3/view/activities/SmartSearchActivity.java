/*
 * Loads the appointments from a client-name query with all four criteria null on a new thread and
 * keeps them in allTermins. It copies those whose client name contains the search text into
 * shownTermins, the list the adapter displays. A central progress indicator is shown during the
 * load and hidden on completion or on error. The subscription is bound to the activity's DESTROY
 * event, so a result arriving after destruction is dropped. Tapping a row opens that appointment
 * in ConfirmActivity for editing.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.trello.rxlifecycle.ActivityEvent;

import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.ComponentUtil;
import net.solveza.termin3.utils.DividerItemDecoration;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.view.adapters.SmartSearchAdapter;
import net.solveza.termin3.view.custom.RecyclerItemTouchListener;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Appointment search by client name. The list is loaded once; typing filters it here, because
 * the search view returns every confirmed appointment that has a client.
 */
public class SmartSearchActivity extends Termin3Activity {
    private static final String TAG = LogUtil.calculateTag(SmartSearchActivity.class);

    /**
     * Full result of the single load. It is never cleared and is filled once per activity instance
     * by loadTermins.
     */
    private final List<TerminEntity> allTermins = new LinkedList<>();
    /**
     * The adapter gets this very list, so filter changes it in place and then notifies; a new list
     * object would leave the adapter showing the old one.
     */
    private final List<TerminEntity> shownTermins = new LinkedList<>();
    private SmartSearchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBasicContentView(this, R.layout.activity_smart_search);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.id_a_rv_smart_search_recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The rows cast their context to Termin3Activity, so they are inflated with this activity
        mAdapter = new SmartSearchAdapter(this, shownTermins);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
                // position indexes the adapter, which was given shownTermins, so the tapped row
                // maps into the filtered list rather than allTermins.
                ConfirmActivity.startForEdit(SmartSearchActivity.this, mAdapter.getItemAt(position));
            }

            @Override
            public void OnItemLongClick(View view, int position) {
            }
        }));

        loadTermins();
    }

    private void loadTermins() {
        // Shown before subscribing; both terminal callbacks below hide it again.
        ProgressUtil.showProgressCentral(this);
        // subscribeOn moves the database read off the main thread. observeOn brings the callbacks
        // back to the main thread so they can touch views.
        Observable.create(new Observable.OnSubscribe<LinkedList<TerminEntity>>() {
            @Override
            public void call(Subscriber<? super LinkedList<TerminEntity>> subscriber) {
                try {
                    // Runs on the new thread. With no criteria given, narrowing by name happens
                    // locally in filter.
                    subscriber.onNext(CouchDbFacade.getInstance().getTerminByDateAndClientName(null, null, null, null));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // The failure is reported and then forwarded, so onError below still hides the
                    // progress.
                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<LinkedList<TerminEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<LinkedList<TerminEntity>>() {
                    @Override
                    public void onCompleted() {
                        ProgressUtil.hideProgressCentral(SmartSearchActivity.this);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                        ProgressUtil.hideProgressCentral(SmartSearchActivity.this);
                    }

                    @Override
                    public void onNext(LinkedList<TerminEntity> termins) {
                        // onNext runs once per load, so the list holds a single copy of the
                        // result.
                        allTermins.addAll(termins);
                        // Starts with the empty query; text already in the search view is applied
                        // only when it next changes.
                        filter("");
                    }
                });
    }

    private void filter(String text) {
        // Both sides are lower-cased, so the match ignores case: "ANN" becomes "ann" and matches
        // "Joanne".
        String query = text.toLowerCase();
        shownTermins.clear();
        for (TerminEntity termin : allTermins) {
            // A termin without a client, or a client without a name, yields null here and matches
            // only the empty query.
            String clientName = termin.getClient() == null ? null : termin.getClient().getName();
            // An empty query shows every appointment, those without a client name included
            if (query.isEmpty() || (clientName != null && clientName.toLowerCase().contains(query))) {
                shownTermins.add(termin);
            }
        }
        // A full refresh, since filtering can change rows at any position.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        showMenuOption(R.id.id_menu_action_filter);

        // Made visible by the showMenuOption call above, after the base onCreateOptionsMenu
        // inflated and hid it.
        final SearchView searchView = (SearchView) menu.findItem(R.id.id_menu_action_filter).getActionView();
        searchView.setQueryHint(getString(R.string.activity_search_hint));
        ComponentUtil.changeSearchViewTextColor(searchView, Color.WHITE);
        // Each keystroke or submit refilters from allTermins, so deleting characters brings rows
        // back.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return true;
            }
        });
        return true;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SmartSearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Smart Search";
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }
}
