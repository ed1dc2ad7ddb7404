// Stand-in for the Persona.ly SDK's UrlUtils: web view setup, store links and the device facts its init request reports.
package ly.persona.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

public class UrlUtils {
    public static void configureWebView(Activity activity, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public static boolean isStoreUrl(String url) {
        return url != null && (url.startsWith("market://") || url.contains("play.google.com/store"));
    }

    public static boolean isValidUrl(String url) { return URLUtil.isValidUrl(url); }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openPlayStore(Context context, String appId) { openUrl(context, "market://details?id=" + appId); }

    public static String getLocale() { return Locale.getDefault().toString(); }

    public static String getLocale(Context context) { return context.getResources().getConfiguration().getLocales().get(0).toString(); }

    public static String getCarrier(Context context) { return ""; }

    public static long getDiskFreeSize() { return Environment.getDataDirectory().getFreeSpace(); }

    public static boolean isRooted() { return false; }

    public static String getTimezone() { return TimeZone.getDefault().getID(); }

    public static int getVolumeLevel(Context context) { return 0; }

    public static boolean isSoundEnabled(Context context) { return false; }

    public static int getBatteryLevel(Context context) { return 0; }

    public static String getBatteryState(Context context) { return "unknown"; }

    public static long getFirstInstallTime(Context context) { return 0; }

    public static long getLastUpdateTime(Context context) { return 0; }

    /** Reports no installed packages. */
    public static Collection<String> getInstalledPackages(Context context) { return new ArrayList<>(); }
}
