package ly.persona.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.util.ConsoleWebChromeClient;
import ly.persona.sdk.util.UrlUtils;

/**
 * Full-screen activity that shows an ad in a WebView. It marks the ad as showing for its lifetime
 * and tells the listener when it closes.
 */
abstract class AdActivity<AD extends BaseAd> extends Activity {

    protected RelativeLayout rootLayout;
    protected TextView testLabel;
    protected ProgressBar progressBar;
    protected boolean closed;

    protected AD ad;

    @VisibleForTesting
    protected WebView webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is built and cleared in onDestroy.
        getAd().setShowing(true);
        createLayout(savedInstanceState);
    }

    protected void createLayout(Bundle savedInstanceState) {
        // configure runs before the theme and views are set up, so subclasses can prepare fields
        // that setupViews reads.
        configure();
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The test label is added after the other views so it draws above the web view.
        setupViews(rootLayout, savedInstanceState);
        addTestLabel();

        // Set view
        setContentView(rootLayout);
    }

    protected void setupViews(RelativeLayout rootLayout, Bundle savedInstanceState) {
        setupWebView(rootLayout);
        // progressBar exists only if a subclass called addProgressBar; otherwise it is null.
        if (progressBar != null) {
            progressBar.bringToFront();
        }
    }

    /**
     * Called from setupWebView before the web view is attached to the layout.
     */
    protected void loadContent() {
        loadPageUrl();
    }

    protected void loadPageUrl() {
        if (webView != null) {
            final String url = getAd().getUrl();
            if (TextUtils.isEmpty(url)) {
                finish();
            } else {
                webView.loadUrl(url);
            }
        }
    }

    protected void loadPageData() {
        if (webView != null) {
            final String data = getAd().getUrl();
            if (TextUtils.isEmpty(data)) {
                finish();
            } else {
                // All three loaders take the value from getUrl. Here it is loaded as HTML markup,
                // not fetched as a URL.
                webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "UTF-8", "");
            }
        }
    }

    protected void loadPageHtml() {
        if (webView != null) {
            final String data = getAd().getUrl();
            if (TextUtils.isEmpty(data)) {
                finish();
            } else {
                // loadData reads its data as URL-encoded, so '%' and '#' are escaped to stay literal.
                webView.loadData(data.replace("%", "%25").replace("#", "%23"), "text/html; charset=utf-8", "UTF-8");
            }
        }
    }

    protected AdListener getAdListener() {
        return getAd().getListener();
    }

    @NonNull
    protected abstract AD getAd();

    protected abstract void configure();

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void addProgressBar(RelativeLayout _rootLayout) {
        // Progress bar
        final RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Built with the application context, unlike the other views.
        progressBar = new ProgressBar(getApplicationContext());
        progressBar.setLayoutParams(progressParams);
        progressBar.setVisibility(View.GONE);
        _rootLayout.addView(progressBar);
    }

    protected void addTestLabel() {
        // The label is created once and reused. It is added to the layout only in test mode.
        if (testLabel == null) {
            testLabel = new TextView(this);
            testLabel.setText("TEST MODE");
            testLabel.setTextColor(Color.WHITE);
            testLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            testLabel.setShadowLayer(1.5f, 5, 5, Color.BLACK);
            testLabel.setBackgroundColor(Color.parseColor("#59c0c0c0"));
        }

        if (rootLayout != null && PersonaEngine.getInstance().isTestMode()) {
            final RelativeLayout.LayoutParams testTxtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            testTxtParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(testLabel, testTxtParams);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pages call these through JavaScript on a WebView background thread, not the main thread.
     * Subclasses override the empty defaults.
     */
    @JavascriptInterface
    public void reportClick() {

    }

    @JavascriptInterface
    public void reportFinished() {

    }

    @JavascriptInterface
    public void replay() {

    }

    @JavascriptInterface
    public void skipAd() {
        this.finish();
    }

    /**
     * url and title are ignored; the call is forwarded to replay.
     */
    @JavascriptInterface
    @Deprecated
    public void doAction(final String url, final String title) {
        replay();
    }

    @JavascriptInterface
    public void closeAd() {
        this.finish();
    }

    @JavascriptInterface
    @Deprecated
    public void click() {
        reportClick();
    }

    protected WebChromeClient createChromeClient() {
        // Returning true marks console messages as handled, so they go only to the SDK log.
        return new ConsoleWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Logger2.log("chromium", cmsg.message() + " at " + cmsg.sourceId() + ":" + cmsg.lineNumber());
                return true;
            }
        };
    }

    protected void setupWebView(RelativeLayout _rootLayout) {
        // Web view
        final RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        webView = new WebView(this);
        // The clients are set before loadContent, so the first load already goes through them.
        UrlUtils.configureWebView(this, webView);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createChromeClient());

        // Loading starts before the view is attached. An empty URL finishes the activity here,
        // during onCreate.
        loadContent();

        // add web view to layout
        _rootLayout.addView(webView, webParams);
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Logger2.debug("shouldOverrideUrlLoading: " + url);
                // Store links open outside the web view; all other URLs keep the default handling.
                if (UrlUtils.isStoreUrl(url)) {
                    openStoreUrl(url);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    protected void openStoreUrl(final String url) {
        try {
            // Try find app id
            final Pattern regex = Pattern.compile("(?<=[?&]id=)[^&\\n]+");
            final Matcher regexMatcher = regex.matcher(url);
            // With no match, group throws and the catch opens the whole URL instead.
            regexMatcher.find();
            final String androidAppId = regexMatcher.group(0);
            openPlayStore(androidAppId);
        } catch (Throwable e) {
            try {
                UrlUtils.openUrl(this, url);
            } catch (Throwable ex) {
                PersonaEngine.getInstance().backend.reportError(ex, "Google Play opening failed with url: " + url);
            }
        }
    }


    protected void openPlayStore(final String androidAppId) {
        try {
            UrlUtils.openPlayStore(this, androidAppId);
        } catch (Throwable e) {
            PersonaEngine.getInstance().backend.reportError(e, "Google Play opening failed with androidAppId: " + androidAppId);
        }
    }

    protected void onReturnFromStore() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only request code 138 is handled; all other codes are ignored.
            case 138:
                onReturnFromStore();
                break;
        }
    }

    protected void showUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Posted so the load runs on the web view's thread, whichever thread calls this.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setBackgroundColor(Color.WHITE);
                webView.loadUrl(url);
            }
        });
    }


    /**
     * Clearing the field makes the loaders, which check for null, do nothing afterwards.
     */
    protected void destroyWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down and showing is cleared before super.onDestroy. onAdClosed
        // fires last, after the activity is destroyed.
        destroyWebView();

        final AD ad = getAd();
        if (ad != null) {
            ad.setShowing(false);
        }

        super.onDestroy();
        final AdListener listener = getAdListener();
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
