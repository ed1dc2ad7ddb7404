// Stand-in for TNK Factory ad SDK: session and offer wall view.
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;

public class TnkSession {
    public static void setUserName(Context context, String userName) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static AdListView createAdListView(Activity activity, boolean showTitle) {
        return new AdListView(activity);
    }
}
