/*
 * Opens another installed app, either at its launcher screen or at a specific story through a deep
 * link built from a story web URL. openBranchApplication first rejects non-story URIs with
 * isStoryUrl, then checks installation through AppUtil, and only then launches, with
 * extractStoryUid supplying the last path segment for the deep link. When no URI is given and the
 * app is missing or fails to start, a dialog is shown on the caller, which must then be a
 * BaseActivity. With a URI, failures are silent and reported only by the false return.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class BranchUtil {
    private static String appLabel = "브랜치";
    private static String packageName = "com.qualavik.branch";
    private static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.qualavik.branch";
    private static String storyUrlPrefix = "story.example/Page/story/";
    private static String qaStoryUrlPrefix = "story-qa.example/Page/story/";
    private static String storyDeepLinkPrefix = "branch://story?storyUid=";

    // uri가 없으면 앱 실행 intent 호출. uri가 있고 스토리 URL이 아니면 처리를 못함.
    //  return값은 앱을 실행했으면 true, 아니면 false
    public static boolean openBranchApplication( Context context, String uri ) {
        // Null and empty strings both count as "no URI", so the plain launcher path is taken.
        boolean hasUri = (uri != null && uri.length() != 0);

        if( hasUri && isStoryUrl(uri) == false )
            return false;

        // The install prompt appears only for the plain launch; a story link with the app missing
        // just returns false.
        if( AppUtil.isAppInstalled(context, packageName) == false ) {
            if( hasUri == false ) {
                // The cast throws ClassCastException if context is not a BaseActivity, so a plain
                // launch must be requested from one.
                showInstallDialog( (BaseActivity) context );
            }
            return false;
        }

        try {
            if( hasUri ) {
                String storyUid = extractStoryUid(uri);
                AppUtil.executeUrl( context, storyDeepLinkPrefix + storyUid );
            }
            else {
                // Any Throwable from resolving or starting the activity is caught below and turned
                // into a false return.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                context.startActivity( launchIntent );
            }
            return true;
        }
        catch( Throwable ex ) {
            // Only the plain launch tells the user about the failure.
            if( hasUri == false ) {
                AlertUtil.showAlertOK((BaseActivity) context, appLabel + " 실행에 실패했습니다.");
            }
            return false;
        }
    }

    private static boolean isStoryUrl( String uri ) {
        // The prefix may appear anywhere in the string, so the scheme or anything before the host
        // does not affect the match.
        return uri.contains(storyUrlPrefix) || uri.contains(qaStoryUrlPrefix);
    }

    private static void showInstallDialog( final BaseActivity activity ) {
        String msgFormat = activity.getString(R.string.myroom_alert_need_install_app);
        // The resource string is a format pattern, and the app label is substituted into it.
        String msg = String.format( msgFormat, appLabel );

        AlertUtil.showAlertOK( activity, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.executeUrl( activity, playStoreUrl );
            }
        } );
    }

    private static String extractStoryUid(String uri) {
        if( uri == null || uri.length() == 0 ) return "";

        // split drops trailing empty strings, so ".../story/abc/" still gives abc, but a query
        // stays attached: ".../abc?x=1" gives "abc?x=1".
        String[] tokens = uri.split("/");
        return tokens[tokens.length-1];
    }
}
