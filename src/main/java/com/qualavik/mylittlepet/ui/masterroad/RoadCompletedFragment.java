/*
 * Inflates the road's completion page, whose only wired action is a finish button that closes the
 * host activity; it takes no arguments, so newInstance just constructs it.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualavik.mylittlepet.R;

/*
    Last page of the road, shown after the final stage
 */
public class RoadCompletedFragment extends RoadBaseFragment {

    public static RoadCompletedFragment newInstance() {
        return new RoadCompletedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_road_completed, container, false);

        // finish button
        view.findViewById(R.id.btn_bm_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBaseActivity casts the host to BaseActivity, and RoadActivity's pager adapter
                // creates this page at the extra last position.
                getBaseActivity().finish();
            }
        });

        return view;
    }
}
