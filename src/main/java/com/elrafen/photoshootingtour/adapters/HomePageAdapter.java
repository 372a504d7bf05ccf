/*
 * Serves a caller-supplied list of fragments to a ViewPager2: position n shows element n of the
 * list, and the page count follows the list's size.
 */
package com.elrafen.photoshootingtour.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages of a ViewPager2, one per given fragment, in list order.
 */
public class HomePageAdapter extends FragmentStateAdapter {

    private final List<Fragment> mFragments;

    public HomePageAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<Fragment> fragments) {
        super(fragmentManager, lifecycle);
        this.mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the instance already held in the list rather than a new one, and a position
        // outside the list throws from List.get.
        return mFragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragments.size();
    }
}
