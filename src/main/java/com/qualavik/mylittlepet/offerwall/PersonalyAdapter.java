/*
 * Adapts an external offerwall SDK to OfferwallAdapter. onCreate sets the SDK user id from
 * getAdUserId and initializes the SDK with the app key. startOfferwall then shows the SDK's own
 * offerwall, which is never embedded and needs no runtime permissions.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

import ly.persona.sdk.OfferWallAd;
import ly.persona.sdk.Personaly;
import ly.persona.sdk.listener.AdListener;

/**
 * Personaly 광고 어댑터 객체
 */
public class PersonalyAdapter extends OfferwallAdapter {
    /**
     * The same key is passed to SDK initialization and to OfferWallAd.get when the offerwall is
     * shown.
     */
    final String appKey = "YOUR_PERSONALY_APP_HASH";
    /**
     * Set to true from the SDK's success callback once initialization completes.
     */
    boolean initialized;

    @Override
    public String getName() { return "personaly"; }

    @Override
    public String getDisplayName() { return Constants.getResString(R.string.etc_ui_channel_personaly); }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // The user id, made of the member uid and the time offset, is set before init is called.
        Personaly.CONFIG.setUserId(this.getAdUserId());
        Personaly.init(activity, this.appKey, new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                PersonalyAdapter.this.initialized = true;
                return;
            }
            @Override
            public void onFailure(Throwable throwable) { return; }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout frameLayout) {
        // The SDK shows the offerwall itself instead of placing it in the given container, which
        // matches canEmbed returning false, so OfferwallActivity never makes it the current tab.
        OfferWallAd.get(this.appKey).setListener(new AdListener(){
            @Override
            public void onAdFailed(Throwable throwable) {
                super.onAdFailed(throwable);
                return;
            }
        }).show();
    }

    @Override
    public boolean canEmbed() { return false; }

    @Override
    public boolean needEmbed(String activityName) { return false; }

    @Override
    public String[] getNeededPermission() { return null; }

    @Override
    public String getNeededPermissionNames() { return null; }
}
