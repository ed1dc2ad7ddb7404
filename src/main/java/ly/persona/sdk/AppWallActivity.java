/*
 * Full-screen web page for an AppWall placement. It finds its AppWallAd from the placement id in
 * the launching intent and closes at once unless that ad is ready. It then loads the wall page
 * behind a progress bar and reports the impression, clicks and load results. Page script calls the
 * @JavascriptInterface methods, which forward to AdActivity or, for reportClick(String), track the
 * click and open the chosen campaign URL. The WebView and chrome clients turn page events into
 * AdListener callbacks.
 */
package ly.persona.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ly.persona.sdk.util.ConsoleWebChromeClient;
import ly.persona.sdk.util.UrlUtils;
import ly.persona.sdk.model.PersonaError;

/** @hide */
public class AppWallActivity extends AdActivity {

    @Override
    @JavascriptInterface
    @Deprecated
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void doAction(String action, String params) {
        super.doAction(action, params);
    }

    @NonNull
    @Override
    protected BaseAd getAd() {
        return getAppWall();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
    }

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
    protected void setupViews(RelativeLayout view, Bundle savedInstanceState) {
        // The progress bar is added before the parent builds its views, and the impression is
        // reported only after the parent setup returns.
        addProgressBar(view);
        super.setupViews(view, savedInstanceState);

        reportImpression();
    }

    @NonNull
    protected AppWallAd getAppWall() {
        // The ad is resolved lazily from the extra that AppWallAd.openAppWall puts under
        // AppWallAd.TAG. AppWallAd.get returns the shared instance for that placement id, creating
        // one if absent.
        if(ad == null)
            ad = AppWallAd.get(getIntent().getStringExtra(AppWallAd.TAG));

        return (AppWallAd)ad;
    }

    @Override
    protected void configure() {
        // When load has not produced a ready wall, the listener gets error code 1 and the activity
        // finishes itself.
        if(!getAppWall().isReady()) {
            if(getAdListener() != null)
                getAdListener().onAdFailed(PersonaError.create(1, "Use load() first before show()"));
            Logger2.error("Use load() first before show()");
            finish();
        }
    }

    @Override
    protected void loadContent() {
        showProgress();
        loadPageHtml();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(getAdListener() != null)
                    getAdListener().onAdShowed();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if(getAdListener() != null)
                    getAdListener().onAdFailed(PersonaError.create(3, "Error while loading"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.debug("shouldOverrideUrlLoading: " + url);
                // Returning true keeps app store links out of the WebView and hands them to
                // openStoreUrl instead.
                if (UrlUtils.isStoreUrl(url)) {
                    openStoreUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    protected WebChromeClient createChromeClient() {
        return new ConsoleWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger2.log("chromium", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled once it has been logged.
                return true;
            }

            @Override
            public void onPageLoaded() {
                // The progress bar is hidden and onAdLoaded fires when the chrome client reports
                // the page loaded, separately from onAdShowed in onPageFinished.
                hideProgress();
                if (getAdListener() != null) {
                    getAdListener().onAdLoaded();
                }
            }
        };
    }

    /**
     * Report start of ad impression
     */
    protected void reportImpression() {
        getAppWall().reportImpressionStarted(getAppWall().getClickUrl());
    }

    /**
     * Report click on ad.
     * @param json The click info json
     */
    @JavascriptInterface
    public void reportClick(String json) {
        // JSON that does not parse into a valid ClickInfo is ignored silently. A valid one is
        // tracked under its campaign id with the wall's click URL, and then its own URL is shown.
        AppWallEntity.ClickInfo clickInfo = AppWallEntity.ClickInfo.parse(json);
        if(AppWallEntity.ClickInfo.isValid(clickInfo)) {
            getAppWall().trackClick(clickInfo.campaignId, getAppWall().getClickUrl());
            showUrl(clickInfo.url);
        }
    }
}
