/*
 * Loads one AdMob native ad with a single AdLoader that accepts either the app-install or the
 * content format, and records which one arrived in isAppInstall. The outcome is reported through
 * the inherited fireOnSuccess and fireOnError. getLayoutId, isExtraLayout and setContentView all
 * branch on that same flag, so they give consistent answers only after a load has succeeded. Each
 * binder finds the ad view in the parent and registers its child views with it. It then fills them
 * from the stored ad, sizes the main asset to the padded screen width, and attaches the ad with
 * setNativeAd as its final step.
 */
package com.qualavik.mylittlepet.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

/**
 * native ad item for admob
 */
public class AdmobNativeAdItem extends BaseNativeAdItem {
    /**
     * Set only by the app-install load callback and read only by bindAppInstallAd.
     */
    NativeAppInstallAd appInstallAd;
    /**
     * Set only by the content load callback and read only by bindContentAd.
     */
    NativeContentAd contentAd;
    /**
     * Starts false, so until an app-install ad loads the item behaves as a content ad. Whichever
     * load callback runs last decides the layout and the binder.
     */
    boolean isAppInstall;

    public AdmobNativeAdItem() {
        // 300000 ms is five minutes; isExpired compares a caller's time against this absolute
        // timestamp.
        expireTime = System.currentTimeMillis() + 300000L;
    }

    @Override
    public void loadAd() {
        Context context = AppInfo.getInstance().getContext();
        // The SDK is initialized with the app id on every load, just before the loader is built.
        MobileAds.initialize(AppInfo.getInstance().getContext(), "ca-app-pub-0000000000000000~0000000000");
        // IS_DEV_MODE selects a different ad unit id. Both format listeners are registered on this
        // one loader, and each records its format before notifying.
        AdLoader adLoader = new AdLoader.Builder(context, Constants.IS_DEV_MODE ? "ca-app-pub-3940256099942544/2247696110" : "ca-app-pub-0000000000000000/0000000000")
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        // The flag and the ad are stored before fireOnSuccess, so a listener that
                        // immediately asks for the layout or binds the view sees the right format.
                        isAppInstall = true;
                        appInstallAd = ad;
                        fireOnSuccess();
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        isAppInstall = false;
                        contentAd = ad;
                        fireOnSuccess();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // The SDK's numeric error code is appended to the message passed to the
                        // listener.
                        fireOnError("Admob Error : " + errorCode);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
        // Loading is asynchronous: this returns at once, and the result arrives through the
        // listeners registered above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean isExtraLayout() {
        // Content ads report an extra layout and app-install ads do not; the base class default is
        // false.
        return !isAppInstall;
    }

    @Override
    public int getLayoutId() {
        if (isAppInstall) {
            // Each format has its own template, and the matching binder expects that template's
            // view ids inside the parent.
            return R.layout.view_admob_app_install_native_ad;
        } else {
            return R.layout.view_admob_content_native_ad;
        }
    }

    @Override
    public void setContentView(ViewGroup parent) {
        if (isAppInstall)
            bindAppInstallAd(parent);
        else
            bindContentAd(parent);
    }

    void bindAppInstallAd(ViewGroup parent) {
        NativeAppInstallAdView adView = parent.findViewById(R.id.ad_view);
        // The video controller is read first because hasVideoContent below decides between the
        // media view and the static image.
        VideoController mVideoController = appInstallAd.getVideoController();
        mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        // Asset views must be registered on the ad view before the getHeadlineView and similar
        // casts below, which read them back.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        Button callToAction = adView.findViewById(R.id.appinstall_call_to_action);
        adView.setCallToActionView(callToAction);
        // A random pet icon decorates the call-to-action. setCompoundDrawables draws nothing
        // without bounds, so the bounds are set to the drawable's intrinsic size. A null drawable
        // just leaves the button without an icon.
        Drawable drawable = getPetFaceDrawable();
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawableHeight);
        }
        callToAction.setCompoundDrawables(drawable, null, null, null);
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));
        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);

        // Asset height is the screen width minus 34dp of padding, scaled by 175/250. For example,
        // if that padding is 102px on a 1080px screen, then (1080 - 102) * 175 / 250 = 684px.
        int imageHeight = (DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(17+17)) * 175 / 250;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);

        // With video, the MediaView gets the computed height and the static image is removed from
        // layout. Without video, the ImageView is registered instead and shows the ad's first
        // image.
        if (mVideoController.hasVideoContent()) {
            mediaView.setLayoutParams(lp);
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            mainImageView.setLayoutParams(lp);

            List<NativeAd.Image> images = appInstallAd.getImages();
            mainImageView.setImageDrawable(images.get(0).getDrawable());
        }
        // A missing price or store is hidden with INVISIBLE rather than GONE, so its space in the
        // row stays reserved.
        if (appInstallAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(appInstallAd.getPrice());
        }

        if (appInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(appInstallAd.getStore());
        }
        // The ad is attached last, after every asset view above has been registered and filled.
        adView.setNativeAd(appInstallAd);
    }

    void bindContentAd(ViewGroup parent) {
        // The same ad_view id is used as in the app-install template, but here it is cast to the
        // content ad view type.
        NativeContentAdView adView = parent.findViewById(R.id.ad_view);
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        ImageView mainImage = adView.findViewById(R.id.contentad_image);
        adView.setImageView(mainImage);
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        Button callToActionBtn = adView.findViewById(R.id.contentad_call_to_action);

        adView.setCallToActionView(callToActionBtn);
        Drawable drawable = getPetFaceDrawable();
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawableHeight);
        }
        callToActionBtn.setCompoundDrawables(drawable, null, null, null);
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());

        List<NativeAd.Image> images = contentAd.getImages();
        // With no images, the main image view is collapsed (GONE) rather than sized.
        if (images.size() > 0) {
            Drawable imageDrawable = images.get(0).getDrawable();
            int imgOrgWidth = imageDrawable.getIntrinsicWidth();
            int imgOrgHeight = imageDrawable.getIntrinsicHeight();

            mainImage.setImageDrawable(imageDrawable);
            // The height keeps the image's own aspect ratio across the padded screen width. For
            // example, 978px available and a 1200x627 image give 978 * 627 / 1200 = 511px.
            // Multiplying before dividing keeps integer precision.
            int imageHeight = (DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(17+17)) * imgOrgHeight / imgOrgWidth;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
            mainImage.setLayoutParams(lp);
            mainImage.setVisibility(View.VISIBLE);
        }
        else
            mainImage.setVisibility(View.GONE);

        NativeAd.Image logo = contentAd.getLogo();
        // A missing logo only hides its view (INVISIBLE), so the header layout does not shift.
        if (logo == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // The content ad is attached after all of its views are registered and filled.
        adView.setNativeAd(contentAd);
    }
}
