/*
 * Shows a loaded popup offer in a transparent web view and passes the page's JavaScript calls on
 * to the shared ad. The PopupOfferAd is found by the placement id that
 * PopupOfferAd.startPopupActivity puts in the intent under PopupOfferAd.TAG. configure closes the
 * activity if the ad is not ready, and setupViews reports an impression. The web view client sends
 * the shown callback once and hands each valid finished URL to openStoreUrl. A click takes the
 * offer's reward URL, reports the click and then shows that URL.
 */
package ly.persona.sdk;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ly.persona.sdk.util.UrlUtils;
import ly.persona.sdk.model.PersonaError;

public final class PopupOfferActivity extends AdActivity {

    @Override
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @NonNull
    protected BaseAd getAd() {
        // Returns the same cached PopupOfferAd that getOfferAd resolves, so the base activity and
        // this class work on one instance.
        return getOfferAd();
    }

    @Override
    protected void setupViews(RelativeLayout layout, Bundle savedInstanceState) {
        super.setupViews(layout, savedInstanceState);
        // The impression is reported as soon as the views exist, using the offer's click URL as
        // the tracking target.
        reportImpression();
    }

    @Override
    protected void setupWebView(RelativeLayout webLayout) {
        super.setupWebView(webLayout);
        // transparent backgrounds for the popup
        webView.setBackgroundColor(0);
        webLayout.setBackgroundColor(0);
        // The window background is cleared as well, so no opaque layer stays behind the web
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @NonNull
    protected PopupOfferAd getOfferAd() {
        // The ad is resolved lazily from the intent extra. PopupOfferAd.get creates and caches an
        // empty ad for an unknown id, and a null extra is stored under the empty key, so the cast
        // result is not null.
        if (ad == null) ad = PopupOfferAd.get(getIntent().getStringExtra(PopupOfferAd.TAG));
        return (PopupOfferAd) ad;
    }

    @Override
    protected void configure() {
        // isReady also needs a loaded, valid offer with a URL and no load in progress. If any of
        // these fails, the listener gets code 1 and the activity finishes.
        if (!getOfferAd().isReady()) {
            if (getAdListener() != null)
                getAdListener().onAdFailed(PersonaError.create(1, "placementId should not be empty."));
            Logger2.warn("placementId should not be empty.");
            finish();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // closed works as a once-flag here: only the first finished page sends onAdShowed,
                // and later page loads skip it.
                if (getAdListener() != null && !closed) {
                    getAdListener().onAdShowed();
                    closed = true;
                }
                // Each finished page whose URL passes isValidUrl goes to openStoreUrl. A redirect
                // to a store link therefore leaves the popup.
                if (UrlUtils.isValidUrl(url)) openStoreUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getAdListener() != null) {
                    // Each load error sends code 3 to the listener, but the activity stays open.
                    getAdListener().onAdFailed(PersonaError.create(3, "Error while loading"));
                }
            }
        };
    }

    @Override
    protected void onReturnFromStore() {
        finish();
    }

    protected void reportImpression() {
        getOfferAd().reportImpressionStarted(getOfferAd().getClickUrl());
    }

    @JavascriptInterface
    public void click(String url) {
        click();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        click();
    }

    @Override
    @JavascriptInterface
    public void click() {
        // grantReward returns the offer's rewardUrl, or null when the offer fails
        // PopupOffer.isValid. showUrl then receives that value.
        String url = getOfferAd().grantReward();
        getOfferAd().reportAdClicked(getOfferAd().getClickUrl());
        showUrl(url);
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @JavascriptInterface
    @Deprecated
    @Override
    public void doAction(String action, String url) {
        super.doAction(action, url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
