/*
 * Hosts the TNK offerwall inside a frame supplied by the caller. onCreate registers the member uid
 * with the TNK session, and startOfferwall then adds a full-size ad list view to that frame.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.tnkfactory.ad.AdListView;
import com.tnkfactory.ad.TnkSession;

public class TnkAdapter extends OfferwallAdapter {
    @Override
    public String getName() {
        return "tnk";
    }
    @Override
    public String getDisplayName() {
        return Constants.getResString(R.string.etc_ui_channel_tnk);
    }

    @Override
    public String[] getNeededPermission() { return null; }

    @Override
    public String getNeededPermissionNames() {
        return null;
    }

    /**
     * Reports false for every class name, while canEmbed still returns true.
     */
    @Override
    public boolean needEmbed(String className) { return false; }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        // The profile's member uid is the user name TNK gets for this session.
        TnkSession.setUserName(activity, MyProfile.getInstance().getMemberUid());
        TnkSession.enableLogging(!"release".startsWith("release"));

    }

    @Override
    public boolean canEmbed() {
        return true;
    }

    @Override
    public void startOfferwall(final Activity activity, FrameLayout contentFrame) {

        // show offerwall using TNK library
        try {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Fills the frame with MATCH_PARENT layout params; the list's own close button is
            // hidden with INVISIBLE, which keeps its layout space.
            final AdListView wallView = TnkSession.createAdListView(activity, false);
            View btnClose = wallView.getCloseButton();
            btnClose.setVisibility(View.INVISIBLE);

            contentFrame.addView(wallView, params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
