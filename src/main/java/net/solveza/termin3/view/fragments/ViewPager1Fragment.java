/*
 * Intro page with a fixed layout. Its factory puts the page index and title into the arguments
 * Bundle, so they outlive fragment re-creation.
 */
package net.solveza.termin3.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.solveza.termin3.R;

/**
 * Intro page 1, shown by IntroActivity's pager.
 */
public class ViewPager1Fragment extends Fragment {

    public static ViewPager1Fragment newInstance(int page, String title) {
        ViewPager1Fragment fragment = new ViewPager1Fragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated against the container for layout params but not attached; the pager
        // attaches it.
        return inflater.inflate(R.layout.fragment_view_pager_1, container, false);
    }
}
