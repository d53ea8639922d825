/*
 * Shows every active service from CouchDbFacade in a divided vertical list and narrows it as the
 * user types in the action-bar search view. The recyclerView and mAdapter fields are protected so
 * that a subclass can attach its own touch handling to the same list, as ServiceChooseActivity
 * does.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.utils.ComponentUtil;
import net.solveza.termin3.utils.DividerItemDecoration;
import net.solveza.termin3.view.adapters.ServiceAdapter;

/**
 * List of the active services with a name filter in the action bar.
 */
public class ServicesActivity extends Termin3Activity {

    /**
     * Assigned in onCreate; subclasses can use these only after super.onCreate has returned.
     */
    protected RecyclerView recyclerView;
    protected ServiceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBasicContentView(this, R.layout.activity_services);

        recyclerView = (RecyclerView) findViewById(R.id.id_a_rv_services_recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The service list is read once here; services changed elsewhere appear only when the
        // screen is created again.
        mAdapter = new ServiceAdapter(this, CouchDbFacade.getInstance().getServicesActiveAll());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base call inflates the common menu and hides every item, so the filter item must be
        // shown after it.
        super.onCreateOptionsMenu(menu);
        showMenuOption(R.id.id_menu_action_filter);

        final SearchView searchView = (SearchView) menu.findItem(R.id.id_menu_action_filter).getActionView();
        searchView.setQueryHint(getString(R.string.activity_search_hint));
        ComponentUtil.changeSearchViewTextColor(searchView, Color.WHITE);
        // Submit and every keystroke both filter, so the list follows the typed text without
        // pressing search; the adapter does the matching.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mAdapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.filter(newText);
                return true;
            }
        });
        return true;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ServicesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * true: setBasicContentView builds the drawer, whose Services entry restarts this single-top
     * screen.
     */
    @Override
    protected boolean isDrawerVisible() {
        return true;
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Services";
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }
}
