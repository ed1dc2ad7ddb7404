/*
 * Offerwall adapter for NASWall, which embeds its wall into the layout it is given. startOfferwall
 * initialises the library with the activity and embeds the wall for the member uid. After that,
 * the embedded wall depends on the host activity's resume and activity-result events, which
 * onResume and onActivityResult forward to it.
 */
package com.qualavik.mylittlepet.offerwall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.nextapps.naswall.NASWall;

public class NASAdapter extends OfferwallAdapter {

    @Override
    public String getName() {
        return "nas";
    }

    @Override
    public boolean needEmbed(String className) {
        return false;
    }

    @Override
    public void initApplication(Context mainAppCxt) {
        // nothing to do
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    /**
     * getNeededPermissionNames describes these with two labels, call and contact.
     */
    static String[] permissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    @Override
    public String[] getNeededPermission() {
        return permissions;
    }

    @Override
    public String getNeededPermissionNames() {
        return Constants.getResString(R.string.etc_permission_name_call) + ", " + Constants.getResString(R.string.etc_permission_name_contact);
    }

    @Override
    public void onResume() {
        // Unlike the other lifecycle overrides here, this one does not call super; it only
        // forwards the resume to the embedded wall.
        NASWall.embedOnResume();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        NASWall.embedOnActivityResult(activity, requestCode, resultCode, data);
        // Returns false every time, after the result has been forwarded to the wall.
        return false;
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout layout) {
        NASWall.init(activity, false);
        NASWall.embed(activity, layout, MyProfile.getInstance().getMemberUid());
    }

    @Override
    public boolean canEmbed() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return Constants.getResString(R.string.etc_ui_channel_nas);
    }
}
