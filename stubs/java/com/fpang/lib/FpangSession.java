// Stand-in for Fpang AdSync SDK: shows an empty offer wall fragment.
package com.fpang.lib;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FpangSession {
    public static void init(Activity activity) {
    }

    public static void setDebug(boolean debug) {
    }

    public static void destroy() {
    }

    public static void setUserId(String userId) {
    }

    /**
     * Puts a blank Fragment under the tag in place of an offer wall.
     */
    public static void showAdSyncFragment(FragmentActivity activity, int containerViewId, String tag) {
        activity.getSupportFragmentManager().beginTransaction().replace(containerViewId, new Fragment(), tag).commitAllowingStateLoss();
    }
}
