/*
 * Supplies a view pager with fragments and their tab titles, kept in two parallel lists in the
 * order they were added, so a page position indexes both lists.
 */
package com.pelnotra.android.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private static final String TAG = FragmentPagerAdapter.class.getSimpleName();
    private final List<Fragment> fList = new ArrayList<>();
    private final List<String> fTitleList = new ArrayList<>();

    public FragmentPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    /**
     * Appending to both lists together keeps them the same length. No notifyDataSetChanged is
     * called here, so a page added after the pager has read the count is not announced to it.
     */
    public void addFrag(Fragment fragment, String title) {
        fList.add(fragment);
        fTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fList.get(position);
    }

    @Override
    public int getCount() {
        return fList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fTitleList.get(position);
    }

}
