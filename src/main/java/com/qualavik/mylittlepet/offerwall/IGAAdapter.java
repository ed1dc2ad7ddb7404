/*
 * Offerwall adapter for the IGAWorks Adpopcorn wall, which opens in its own screen rather than
 * being embedded. Session tracking is set up once at application start. The member uid is sent
 * when the host activity is created and again just before the wall opens. A session is started on
 * each resume and ended on each pause, so those two calls stay paired with the activity lifecycle.
 */
package com.qualavik.mylittlepet.offerwall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;

public class IGAAdapter extends OfferwallAdapter {
    /**
     * Returned as the permissions this wall needs; getNeededPermissionNames gives their labels in
     * the same order, contact then storage.
     */
    static String[] permissions = new String[] {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public String getName() {
        return "igaworks";
    }

    @Override
    public boolean needEmbed(String className) {
        return false;
    }

    @Override
    public void initApplication(Context mainAppCxt) {
        // The context passed in must be the Application object itself; any other context makes
        // this cast throw.
        IgawCommon.autoSessionTracking((Application)mainAppCxt);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        MyProfile profile = MyProfile.getInstance();
        String myuid = profile.getMemberUid();
        IgawCommon.setUserId(activity, myuid);
    }

    @Override
    public String[] getNeededPermission() {
        return permissions;
    }

    @Override
    public String getNeededPermissionNames() {
        return Constants.getResString(R.string.etc_permission_name_contact) + ", " + Constants.getResString(R.string.etc_permission_name_storage);
    }

    @Override
    public void onResume() {
        super.onResume();

        IgawCommon.startSession(activity);
    }

    @Override
    public void onPause() {
        super.onPause();

        IgawCommon.endSession();
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout layout) {
        // Sends the uid again so the wall uses the member signed in now, even if it changed after
        // onCreate.
        MyProfile profile = MyProfile.getInstance();
        String myuid = profile.getMemberUid();
        IgawCommon.setUserId(activity, myuid);
        IgawAdpopcorn.openOfferWall(activity);
    }

    @Override
    public boolean canEmbed() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return Constants.getResString(R.string.etc_ui_channel_adpopcorn);
    }
}
