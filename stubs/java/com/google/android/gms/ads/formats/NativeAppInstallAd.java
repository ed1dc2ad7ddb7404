// Stand-in for Google Mobile Ads: placeholder app-install ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    final VideoController videoController = new VideoController();

    public NativeAppInstallAd() {
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * Fixed texts and a grey placeholder image stand in for served assets, and price and store are
     * always null.
     */
    public CharSequence getHeadline() {
        return "Ad";
    }

    public CharSequence getBody() {
        return "";
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return placeholderImage();
    }

    public List<Image> getImages() {
        return Collections.singletonList(placeholderImage());
    }

    public CharSequence getPrice() {
        return null;
    }

    public CharSequence getStore() {
        return null;
    }
}
