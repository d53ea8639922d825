/*
 * Shows the clients screen as two swipeable tabs under a sliding tab strip, and filters both tab
 * lists from the action bar search box. onCreate sets the content through the base class and fills
 * the annotated view fields. It then builds the pager adapter around the support fragment manager
 * and hands the pager to the tab strip. When search text changes or is submitted, the listener
 * fetches the registered fragments at positions 0 and 1 from that adapter. It casts them to the
 * client and contact tab fragments and passes the same query to each fragment's adapter filter.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.utils.ComponentUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.view.adapters.ClientTabViewPagerAdapter;
import net.solveza.termin3.view.components.tabs.SlidingTabLayout;
import net.solveza.termin3.view.fragments.TabClientFragment;
import net.solveza.termin3.view.fragments.TabContactFragment;

public class ClientsMainActivity extends Termin3Activity {

    private static final String TAG = LogUtil.calculateTag(ClientsMainActivity.class);

    private static final boolean debug = Termin3Application.isClassInDebugMode(ClientsMainActivity.class);

    @BindView(R.id.id_a_st_client_tabs)
    SlidingTabLayout mSlidingTabLayout;

    @BindView(R.id.id_a_vp_clients_pager)
    ViewPager mViewPager;

    private ClientTabViewPagerAdapter mClientTabViewPagerAdapter;

    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBasicContentView(this, R.layout.activity_clients_main);
        // Fills the @BindView fields from the layout that setBasicContentView has just set, so
        // this call must come after it and before any use of mViewPager or mSlidingTabLayout.
        ButterKnife.bind(this);

        fm = getSupportFragmentManager();

        // The adapter is kept in a field because the search listener later reads the tab fragments
        // through it.
        mClientTabViewPagerAdapter = new ClientTabViewPagerAdapter(fm, this);
        mViewPager.setAdapter(mClientTabViewPagerAdapter);

        mSlidingTabLayout.setDistributeEvenly(true);
        // The pager already has its adapter when it is handed to the tab strip.
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected boolean isDrawerVisible() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Clients Main";
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top of the task instead of
     * stacking a second clients screen.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, ClientsMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Handle the creation of the menu items (and the action bar items).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Hides the base class's default options, then shows only the filter item, so this
        // screen's action bar offers search alone.
        super.hideDefaultMenuOptions();
        showMenuOption(R.id.id_menu_action_filter);

        // The filter item's action view must be a support SearchView; any other action view type
        // makes this cast throw.
        final SearchView searchView = (SearchView) menu.findItem(R.id.id_menu_action_filter).getActionView();
        searchView.setQueryHint(this.getResources().getString(R.string.activity_search_hint));
        ComponentUtil.changeSearchViewTextColor(searchView, Color.WHITE);
        // Both callbacks apply the same text to both tabs, so the client and contact lists always
        // show matches for one query. Returning true marks the event as handled by this listener.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((TabClientFragment) mClientTabViewPagerAdapter.getRegisteredFragment(0)).getmAdapter().filter(query);
                ((TabContactFragment) mClientTabViewPagerAdapter.getRegisteredFragment(1)).getmAdapter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((TabClientFragment) mClientTabViewPagerAdapter.getRegisteredFragment(0)).getmAdapter().filter(newText);
                ((TabContactFragment) mClientTabViewPagerAdapter.getRegisteredFragment(1)).getmAdapter().filter(newText);
                return true;
            }
        });

        // Returning true lets the menu be displayed.
        return true;
    }
}
