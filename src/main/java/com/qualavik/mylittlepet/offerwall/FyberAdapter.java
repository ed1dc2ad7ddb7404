/*
 * Offerwall adapter for Fyber. The SDK is started with the ad user id every time the host activity
 * resumes. startOfferwall sends an asynchronous offer-wall request and shows a progress dialog
 * while it waits. The requesting flag ties that request to its callbacks: the first of available,
 * not-available or error that arrives while the flag is set clears it and hides the progress. It
 * then either launches the returned intent or shows a no-ad alert. Callbacks with no pending
 * request, or with a null activity, do nothing.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import app.util.AlertUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;

public class FyberAdapter extends OfferwallAdapter implements RequestCallback {
    /**
     * Set only by startOfferwall and cleared by the first callback that handles it, so a late or
     * repeated callback cannot open the wall or show an alert twice.
     */
    boolean requesting;

    @Override
    public String getName() {
        return "fyber";
    }

    @Override
    public boolean needEmbed(String className) {
        // Only the SDK's own wall activity is reported as one to embed.
        return "com.fyber.ads.ofw.OfferWallActivity".equals(className);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {
            // Skipped while no activity is attached, because the SDK start needs one.
            Fyber.with("YOUR_FYBER_APP_ID", activity)
                    .withUserId(getAdUserId())
                    .withSecurityToken("YOUR_FYBER_SECURITY_TOKEN")
                    .start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout layout) {
        requesting = true;
        AlertUtil.showProgress((BaseActivity) activity);

        // The request is built with Logger.context rather than the activity passed in; the result
        // comes back through this adapter's callback methods.
        OfferWallRequester.create(this).closeOnRedirect(false).request(Logger.context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAdAvailable(Intent intent) {
        // Both conditions are needed: the progress dialog and startActivity both use the attached
        // activity.
        if(requesting == true && activity != null) {
            requesting = false;
            AlertUtil.hideProgress((BaseActivity) activity);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        showNoAdAlert();
    }

    @Override
    public void onRequestError(RequestError requestError) {
        showNoAdAlert();
    }

    void showNoAdAlert() {
        if(requesting == true && activity != null) {
            requesting = false;
            AlertUtil.hideProgress((BaseActivity) activity);
            AlertUtil.showAlertOK((BaseActivity) activity, activity.getString(R.string.mycookie_alert_no_tapjoy_ad));
        }
    }

    @Override
    public String getDisplayName() {
        return Constants.getResString(R.string.etc_ui_channel_fyber);
    }

    @Override
    public boolean canEmbed() {
        return true;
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
