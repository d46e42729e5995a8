/*
 * Base fragment whose subclasses must implement an isVisibleToUser callback.
 */
package com.pelnotra.android.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void isVisibleToUser();

}
