/*
 * Offerwall adapter built on FpangSession, which embeds its wall as a fragment inside the layout
 * it is given. The session is initialised when the host activity is created and destroyed with it.
 * Starting the offerwall resets the session, sets the member uid on it and shows the fragment.
 * Each library call has its own catch, so a failure is swallowed and the next step still runs.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.fpang.lib.FpangSession;

public class AdsyncAdapter extends OfferwallAdapter {
    @Override
    public String getName() {
        return "adsync";
    }

    @Override
    public boolean needEmbed(String className) {
        // False for every class name, so no outside activity is treated as one to embed.
        return false;
    }

    @Override
    public void initApplication(Context mainAppCxt) {
        // nothing to do
        }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        
        try {
            FpangSession.init(activity);

            if(Constants.IS_DEV_MODE) {
                FpangSession.setDebug(true);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        try {
            FpangSession.destroy();
        } catch (Throwable e) {
        }
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout layout) {
        try {
            // Destroying and then re-initialising with the activity passed in binds the session to
            // the screen that will show the wall, even if it was set up for another one.
            FpangSession.destroy();
        } catch (Throwable e) {
        }

        try {
            FpangSession.init(activity);

            if(Constants.IS_DEV_MODE) {
                FpangSession.setDebug(true);
            }
        } catch (Throwable e) {
        }
        
        try {
            String uid = MyProfile.getInstance().getMemberUid();
            FpangSession.setUserId(uid);
            // Assumes the activity is a FragmentActivity and that the layout has an id for the
            // fragment to be placed into; otherwise the catch below drops the error.
            FpangSession.showAdSyncFragment(((FragmentActivity)activity), layout.getId(), "AdSync");
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean canEmbed() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return Constants.getResString(R.string.etc_ui_channel_adsync);
    }

    @Override
    public String[] getNeededPermission() {
        return null;
    }

    @Override
    public String getNeededPermissionNames() {
        return null;
    }
}
