package com.qualavik.mylittlepet.commands;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.qualavik.mylittlepet.global.AppInfo;

import java.util.HashMap;

import app.pattern.ThreadCommand;

// Collects the packages of all home-screen (launcher) activities into launcherMap.
public class GetLauncherListCommand extends ThreadCommand {
    /** Package name -> activity label; null until the first run finishes. */
    public static HashMap<String, String> launcherMap;

    HashMap<String, String> result;

    @Override
    public void handleCommand() {
        result = new HashMap<>();
        PackageManager pm = AppInfo.getInstance().getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0))
            result.put(info.activityInfo.packageName, String.valueOf(info.loadLabel(pm)));
    }

    @Override
    public void Fire() {
        launcherMap = result;
        super.Fire();
    }
}
