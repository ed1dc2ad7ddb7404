// Stand-in for the bridge SDK's Installer: reports an installed client; nothing installs one here.
package com.zenvitec.buzzscreen.extension;

import android.content.Context;

class Installer {
    interface InstallListener {
        void onAlreadyInstalled();
        void onInstallFinished();
    }

    static void install(Context context, String pkg, InstallListener listener) {
        if (ComponentManager.isInstalled(context, pkg)) listener.onAlreadyInstalled();
    }
}
