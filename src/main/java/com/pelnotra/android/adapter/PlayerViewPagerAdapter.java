/*
 * Serves fragments in the order addFrag added them, and getCount follows the list size, so
 * fragments should be added before the pager reads the adapter. getItem also stores the requested
 * position, which getFragment then uses to return that fragment. Page titles are always null.
 */
package com.pelnotra.android.adapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desc class for adapting music player view pager
 *
 */
public class PlayerViewPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = PlayerViewPagerAdapter.class.getSimpleName();
    private final List<Fragment> fList = new ArrayList<>();
    /**
     * FragmentPagerAdapter calls getItem only when it creates a page's fragment, so this is the
     * last page created, which need not be the page on screen.
     */
    private int pos;

    public PlayerViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFrag(Fragment frag) {
        fList.add(frag);
    }

    public Fragment getFragment() {
        // Returns position 0 before any getItem call, which fails if no fragment has been added.
        return fList.get(pos);
    }

    @Override
    public Fragment getItem(int position) {
        this.pos = position;
        return fList.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return fList.size();
    }
}
