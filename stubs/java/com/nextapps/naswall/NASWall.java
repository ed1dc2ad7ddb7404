// Stand-in for NAS Wall SDK: embeds an empty offer wall view.
package com.nextapps.naswall;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Embeds only an empty FrameLayout; init, resume and activity results do nothing here.
 */
public class NASWall {
    public static void init(Activity activity, boolean testMode) {
    }

    public static void embed(Activity activity, ViewGroup layout, String userId) {
        layout.addView(new FrameLayout(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void embedOnResume() {
    }

    public static void embedOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
