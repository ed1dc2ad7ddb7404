// Stand-in for IGAWorks SDK: session tracking (local no-op).
package com.igaworks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class IgawCommon {
    public static void autoSessionTracking(Application application) {
    }

    public static void setUserId(Context context, String userId) {
    }

    public static void startSession(Activity activity) {
    }

    public static void endSession() {
    }
}
