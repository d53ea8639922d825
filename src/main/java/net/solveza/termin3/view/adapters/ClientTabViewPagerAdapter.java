/*
 * Supplies the two pages of the clients screen and their localized tab titles. Page 0 is the
 * client list and page 1 the device contacts. Each fragment is created with its index and its
 * title.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.solveza.termin3.R;
import net.solveza.termin3.view.fragments.TabClientFragment;
import net.solveza.termin3.view.fragments.TabContactFragment;

/**
 * Pager adapter for the clients screen: page 0 lists the clients, page 1 the device contacts.
 */
public class ClientTabViewPagerAdapter extends SmartFragmentStatePagerAdapter {

    /**
     * getCount returns this value, so the pager never asks for a position above 1.
     */
    private static int NUM_VIEW_PAGER_ITEMS = 2;
    private Context mContext;

    public ClientTabViewPagerAdapter(FragmentManager fm, Context pContext) {
        super(fm);
        mContext = pContext;
    }

    @Override
    public int getCount() {
        return NUM_VIEW_PAGER_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the contacts page.
        if (position == 0) {
            return TabClientFragment.newInstance(0, getPageTitle(0).toString());
        }
        return TabContactFragment.newInstance(1, getPageTitle(1).toString());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // As in getItem, only position 0 gets the clients title.
        return mContext.getString(position == 0
                ? R.string.activity_clients_main_tab_clients_title
                : R.string.activity_clients_main_tab_contacts_title);
    }
}
