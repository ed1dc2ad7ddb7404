/*
 * Wraps a Facebook Audience Network NativeAd. The constructor creates it with the app's placement
 * id and registers this item as its listener, and loadAd starts the request. The SDK's onAdLoaded
 * and onError callbacks are forwarded to the base listener. setContentView fills the layout with
 * the ad's texts, an AdChoices view and a pet-decorated call-to-action. It then registers the view
 * tree with the SDK for interaction tracking. Items expire thirty minutes after creation.
 */
package com.qualavik.mylittlepet.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

public class FBNativeAdItem extends BaseNativeAdItem implements NativeAdListener {

    NativeAd nativeAd;

    public FBNativeAdItem(Context context) {
        // 1800000 ms is thirty minutes, six times the five-minute lifetime of the other items.
        expireTime = System.currentTimeMillis() + 1800000L;
        nativeAd = new NativeAd(context, context.getString(R.string.audience_ad_id));
        nativeAd.setAdListener(this);
    }

    @Override
    public void loadAd() {
        nativeAd.loadAd();
    }

    @Override
    public void setContentView(ViewGroup parent) {
        // Any earlier registration is dropped first, so the same ad can be bound again into
        // another parent.
        nativeAd.unregisterView();
        int padding = DisplayUtil.PixelFromDP(17);
        int mediaWidth = DisplayUtil.getDisplayWidth(false) - padding * 2;
        // Media height is 56% of the padded width, close to 16:9. For example, 978px gives (int)
        // 547.68 = 547px.
        int mediaHeight = (int) ((float) mediaWidth * 0.56f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mediaHeight);
        // The side margins repeat the 17dp padding already taken out of the width calculation.
        lp.setMargins(padding, 0, padding, 0);

        MediaView mediaView = parent.findViewById(R.id.native_ad_media);
        mediaView.setLayoutParams(lp);
        TextView nativeAdTitle = parent.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = parent.findViewById(R.id.native_ad_body);
        TextView nativeAdSocialContext = parent.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = parent.findViewById(R.id.native_ad_call_to_action);

        Drawable drawable = getPetFaceDrawable();
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawableHeight);
        }
        nativeAdCallToAction.setCompoundDrawables(drawable, null, null, null);

        AdIconView nativeAdIcon = parent.findViewById(R.id.native_ad_icon);
        LinearLayout adChoicesContainer = parent.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(parent.getContext(), nativeAd, true);
        // The container is cleared before adding, so re-binding does not stack several AdChoices
        // views.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Only the title and the call-to-action are passed as clickable views.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Registration comes after all texts are set, and it ties the parent, media view and icon
        // to this ad.
        nativeAd.registerViewForInteraction(
                parent,
                mediaView,
                nativeAdIcon,
                clickableViews);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The SDK's error message is passed through unchanged as the description.
        fireOnError(adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        fireOnSuccess();
    }

    /**
     * Left empty; clicks and impressions are tracked by the SDK after registerViewForInteraction.
     */
    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fb_native_ad;
    }
}
