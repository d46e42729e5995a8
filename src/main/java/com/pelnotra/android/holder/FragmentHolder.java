/*
 * Keeps an ordered list of fragment tags in which addFragment stores each tag once and moves a
 * re-added tag to the end, so the last entry is the most recent one. getInstance creates one
 * shared holder on its first call and returns that holder afterwards, ignoring any later context.
 */
package com.pelnotra.android.holder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FragmentHolder {

    private static FragmentHolder instance;

    private final Context context;
    private List<String> fragmentTagList;

    public FragmentHolder(Context context) {
        this.context = context;
        fragmentTagList = new ArrayList<>();
    }

    public static FragmentHolder getInstance(Context context) {
        if (instance == null) {
            instance = new FragmentHolder(context);
        }
        return instance;
    }

    public void resetList() {
        fragmentTagList=null;
        fragmentTagList = new ArrayList<>();
    }

    public void addFragment(String tag) {
        if (!fragmentTagList.contains(tag)) {
            fragmentTagList.add(tag);
        } else {
            fragmentTagList.remove(tag);
            fragmentTagList.add(tag);
        }
    }

    public void removeFragment(String tag) {
        fragmentTagList.remove(tag);
    }

    public List<String> getFragmentTagList() {
        return fragmentTagList;
    }

    public String getLastFragmentTag() {
        // Throws IndexOutOfBoundsException on an empty list, because size() - 1 is then -1.
        return fragmentTagList.get(fragmentTagList.size() - 1);
    }
}
