/*
 * Runs a threaded command only once READ_CONTACTS is available. On API 23 and later without the
 * grant, execute opens ReqPermissionActivity and waits for event 78 from EventDispatcher instead
 * of starting work. The event callback clears the pending state and starts the command. The
 * permissionRequested flag ties execute, cancel and the callback together.
 */
package com.qualavik.mylittlepet.commands;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.pattern.EventDispatcher;
import app.pattern.ThreadCommand;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;

public abstract class BaseContactCommand extends ThreadCommand implements EventDispatcher.OnEventDispatchedListener {
    /**
     * True from the moment the listener is registered for event 78 until the callback or cancel
     * unregisters it.
     */
    boolean permissionRequested;

    @Override
    public void execute() { // 연락처를 읽기 위해 READ_CONTACTS 권한이 필요하다
        Context context = AppInfo.getInstance().getContext();
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M && context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(context);
            return;
        }

        super.execute();
	}

    @Override
    public void cancel() {
        // While only waiting on permission, no thread work has started, so cancelling just drops
        // the event registration.
        if(permissionRequested) {
            permissionRequested = false;
            EventDispatcher.getInstance().unregisterObserver(78, this);
        } else super.cancel();
    }

    protected void requestPermission(Context context) {
        // Stops a repeated execute from registering twice or opening a second permission screen.
        if(permissionRequested) return;

        permissionRequested = true;
        EventDispatcher.getInstance().registerObserver(78, this);

        Intent intent = new Intent(context, ReqPermissionActivity.class);
        // The activity is started from a plain Context, which needs NEW_TASK outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission", android.Manifest.permission.READ_CONTACTS);
        intent.putExtra("message", context.getString(R.string.etc_permission_contact));
        context.startActivity(intent);
    }

    @TargetApi(23)
    @Override
    public void onEventDispatched(int eventID, Object data) {
        // The event data is not inspected; whatever the event carries, the command goes on to run
        // its thread work.
        permissionRequested = false;
        EventDispatcher.getInstance().unregisterObserver(78, this);

        super.execute();
    }
}
