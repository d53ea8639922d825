/*
 * Supplies the four pages of a view pager: scheduled, sent, failed and canceled reminders. Each
 * page is a TabRemindersByStatusFragment built from its page number, title and status key.
 * getPageTitle returns the same string resources as tab titles, and getIconResId gives no icon for
 * any page. Only the two-argument constructor sets mContext, which both getItem and getPageTitle
 * read, so pages and titles need that constructor.
 */
package net.solveza.termin3.view.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.viewpagerindicator.IconPagerAdapter;

import net.solveza.termin3.R;
import net.solveza.termin3.view.fragments.TabRemindersByStatusFragment;

public class ReminderTabViewPagerAdapter extends SmartFragmentStatePagerAdapter implements IconPagerAdapter  {

    /**
     * Fixed at 4 to match switch cases 0 to 3. Any other position gives a null fragment and a null
     * title.
     */
    private static int NUM_VIEW_PAGER_ITEMS = 4;
    private Context mContext;
    /**
     * These four fields hold the fragment created most recently for each position; getItem
     * overwrites the matching one on every call.
     */
    private TabRemindersByStatusFragment mTabRemindersScheduledFragment;
    private TabRemindersByStatusFragment mTabRemindersSentFragment;
    private TabRemindersByStatusFragment mTabRemindersFailedFragment;
    private TabRemindersByStatusFragment mTabRemindersCanceledFragment;

    @Override
    public int getCount() {
        return NUM_VIEW_PAGER_ITEMS;
    }

    public ReminderTabViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ReminderTabViewPagerAdapter(FragmentManager fm, Context pContext) {
        super(fm);
        mContext = pContext;
    }

    @Override
    public Fragment getItem(int fragmentLocation) {
        // Logs each request for a page to logcat at debug level.
        Log.d("ReminderTab", "Fragment location: " + fragmentLocation);
        Fragment f = null;
        switch (fragmentLocation) {
            case 0:
                // The same status key is passed to getPage and to newInstance, so page number and
                // status stay paired.
                f = this.mTabRemindersScheduledFragment = TabRemindersByStatusFragment.newInstance(TabRemindersByStatusFragment.getPage("scheduled"), mContext.getString(R.string.activity_reminder_main_tab_scheduled_title), "scheduled");
                break;
            case 1:
                f = mTabRemindersSentFragment = TabRemindersByStatusFragment.newInstance(TabRemindersByStatusFragment.getPage("sent"), mContext.getString(R.string.activity_reminder_main_tab_sent_title), "sent");
                break;
            case 2:
                f = mTabRemindersFailedFragment = TabRemindersByStatusFragment.newInstance(TabRemindersByStatusFragment.getPage("failed"), mContext.getString(R.string.activity_reminder_main_tab_failed_title), "failed");
                break;
            case 3:
                f = mTabRemindersCanceledFragment = TabRemindersByStatusFragment.newInstance(TabRemindersByStatusFragment.getPage("canceled"), mContext.getString(R.string.activity_reminder_main_tab_canceled_title), "canceled");
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        String title = null;
        // The titles must match those passed to the fragments in getItem, so tab and page agree.
        switch (position) {
            case 0:
                title = mContext.getString(R.string.activity_reminder_main_tab_scheduled_title);
                break;
            case 1:
                title = mContext.getString(R.string.activity_reminder_main_tab_sent_title);
                break;
            case 2:
                title = mContext.getString(R.string.activity_reminder_main_tab_failed_title);
                break;
            case 3:
                title = mContext.getString(R.string.activity_reminder_main_tab_canceled_title);
                break;

        }
        return title;
    }

    @Override
    public int getIconResId(int index) {
        // Returns 0 for every page, which is no resource id.
        return 0;
    }

}
