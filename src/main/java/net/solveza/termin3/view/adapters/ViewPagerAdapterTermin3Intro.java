/*
 * Supplies a ViewPager with five pages, building a distinct fragment class for each position 0 to
 * 4 and passing it that position and a page title. As a FragmentStatePagerAdapter it calls getItem
 * for a fresh fragment whenever a page has to be created, and getCount fixes the page range. The
 * icon lookup required by the page indicator interface returns 0.
 */
package net.solveza.termin3.view.adapters;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import net.solveza.termin3.view.fragments.ViewPager0Fragment;
import net.solveza.termin3.view.fragments.ViewPager1Fragment;
import net.solveza.termin3.view.fragments.ViewPager2Fragment;
import net.solveza.termin3.view.fragments.ViewPager3Fragment;
import net.solveza.termin3.view.fragments.ViewPager4Fragment;

@SuppressLint("ValidFragment")
public class ViewPagerAdapterTermin3Intro extends FragmentStatePagerAdapter implements IconPagerAdapter {

    // ViewPager items.
	private static int NUM_VIEW_PAGER_ITEMS = 5;

	public ViewPagerAdapterTermin3Intro(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	// ViewPager total items.
	@Override
	public int getCount() {
		return NUM_VIEW_PAGER_ITEMS;
	}

	@Override
    public int getIconResId(int index) {
        // Returns 0 for every index, so no icon resource is given for any page.
        return 0;
    }
	
	// ViewPager fragment for each corresponding ViewPager item.
	@Override
	public Fragment getItem(int fragmentLocation) {
		// Positions outside 0 to 4 fall through the switch and return this null.
		Fragment f = null;
		switch (fragmentLocation) {
			case 0:
				return ViewPager0Fragment.newInstance(0, "Page # 0");
			case 1:
				return ViewPager1Fragment.newInstance(1, "Page # 1");
			case 2:
				return ViewPager2Fragment.newInstance(2, "Page # 2");
			case 3:
				return ViewPager3Fragment.newInstance(3, "Page # 3");
			case 4:
				return ViewPager4Fragment.newInstance(4, "Page # 4");
		}
		return f;
	}
}
