// Stand-in for the bridge SDK's ComponentManager: package and component checks through PackageManager.
package com.zenvitec.buzzscreen.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

class ComponentManager {
    static boolean isInstalled(Context context, String pkg) {
        try {
            return pkg != null && context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean isEnabled(PackageManager pm, String pkg) {
        return pm.getComponentEnabledSetting(new ComponentName(pkg, "com.zenvitec.buzzscreen.bridge.DataProvider"))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    static void enableComponent(Context context, String className) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    static boolean isVersionCompatible(Context context, String pkg, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            return ai.metaData != null && ai.metaData.containsKey(metaKey);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
