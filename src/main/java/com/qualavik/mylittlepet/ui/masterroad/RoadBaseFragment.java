/*
 * Gives road pages their host activity as a BaseActivity, and any other host makes the cast throw.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.support.v4.app.Fragment;

import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class RoadBaseFragment extends Fragment {
    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
