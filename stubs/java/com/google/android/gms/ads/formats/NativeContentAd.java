// Stand-in for Google Mobile Ads: placeholder content ad.
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeContentAd() {
    }

    public CharSequence getHeadline() {
        return "Ad";
    }

    public CharSequence getBody() {
        return "";
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public CharSequence getAdvertiser() {
        return "Advertiser";
    }

    /**
     * Always empty, with getLogo null, so callers see no image assets here.
     */
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public Image getLogo() {
        return null;
    }
}
