/*
 * Base for the app's screens: it shows popups through popupController and lets the back key close
 * them first, and it tracks paused and destroyed flags. It registers itself in AppInfo as the last
 * activity on resume and passes saved state to and from AppInfo. It clears the bitmap cache when
 * memory is low. Subclasses supply getScreenName for screen tracking in onCreate.
 * requestAllUserData leads to fetchUserData, which sends one GetUserData command. Its callback
 * hides the progress dialog and stores the login data or checks the update error codes, then calls
 * handleOnUserDataReady unless the activity was destroyed.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.PetBitmapCache;
import com.qualavik.mylittlepet.ui.popups.BasePopupController;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;

/**
 *
 * Base Activity
 *  - popup view 표시/제거 관리
 *  - back key handler
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Each activity instance gets its own controller bound to itself, so popups are shown and
     * dismissed against the activity that owns them.
     */
    public BasePopupController popupController = new BasePopupController() {
        @Override
        public Activity getActivity() { return BaseActivity.this; }
    };
    /**
     * Set in onDestroy and read by the user-data callback, which then skips handleOnUserDataReady
     * for a destroyed screen.
     */
    protected boolean isActivityDestroyed;
    /**
     * Starts true because the activity is not in the foreground until onResume clears it; onPause
     * sets it again.
     */
    protected boolean isActivityPaused = true;

    /**
     * Keeps the last failed GetUserData command so subclasses can read its error code and message;
     * nothing here clears it.
     */
    protected JSONCommand lastErrorCommand;

    /**
     * Returns true whenever any popup is showing, even a non-cancellable one that stays open, so
     * the caller treats the event as consumed either way.
     */
    public boolean tryDismissPopupView() {
        if(popupController.hasPopupView()) {
            if(popupController.isCancellable())
                popupController.dismissTopPopupView();
            return true;
        }
        return false;
    }

    /**
     * Returns null only if popupController is null; the field is set at construction.
     */
    public LightPopupView getLoadingPopupView() {
        if(popupController == null)
            return null;
        return popupController.getLoadingPopupView();
    }

    @Override
    public void onBackPressed() {
        // Default back handling, usually finishing the activity, only runs when no popup is
        // showing.
        if(tryDismissPopupView())
            return;				// skip
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onDestroy : " + this);
        popupController.dismissAllPopupView();
        isActivityDestroyed = true;
        // Clears the shared reference only if it still points here. Example: A resumes, then B
        // resumes and becomes last; destroying A then leaves B registered.
        if(AppInfo.getInstance().getLastActivity() == this)
            AppInfo.getInstance().setLastActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, this.getClass().getSimpleName() + " onSaveInstanceState");
        // App-wide state goes into the same bundle after the framework state; onCreate reads it
        // back through restoreInstanceState.
        AppInfo.getInstance().saveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache is cleared before any layout is built when getTotalRAM reports less than
        // 2000000 or AppInfo reports low memory.
        if(AppInfo.getInstance().getTotalRAM() < 2000000 || AppInfo.getInstance().isLowMemory())
            PetBitmapCache.getInstance().clearCache();

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onCreate : " + this + " - " + savedInstanceState);
        AppInfo.getInstance().restoreInstanceState(savedInstanceState);

        // getScreenName runs inside this onCreate, so its result cannot rely on anything a
        // subclass sets up after calling super.onCreate.
        AppInfo.getInstance().trackScreenView(getScreenName());
    }

    /**
     * late binding
     */
    abstract protected String getScreenName();


    /**
     * safe function
     */
    @Override
    public void setContentView(int layoutResID) {
        // Any Throwable on the first inflation, such as an OutOfMemoryError, clears the bitmap
        // cache, requests a GC and retries once; a second failure propagates to the caller.
        try {
            super.setContentView(layoutResID);
        }
        catch(Throwable t) {
            PetBitmapCache.getInstance().clearCache();
            System.gc();
            super.setContentView(layoutResID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onResume : " + this);
        // Registered on every resume so AppInfo always points at the most recently resumed screen.
        AppInfo.getInstance().setLastActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onPause : " + this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PetBitmapCache.getInstance().clearCache();
    }

    /**
     * user data 처리
     */
    protected boolean isUserDataRequesting;

    /**
     * Subclasses return false to suppress the progress dialog; the same method is checked when
     * showing and when hiding it, so an override should return a stable value.
     */
    protected boolean needShowUserDataProgress() { return true; }

    /**
     * user data ready callback
     */
    protected void handleOnUserDataReady(boolean success) {
    }

    /**
     * With no account it reports success at once, with no request and no progress dialog;
     * typeFlags is passed through to fetchUserData.
     */
    protected void requestAllUserData(boolean forceRequest, int typeFlags) {
        if(!MyProfile.getInstance().hasAccount()) {
            handleOnUserDataReady(true);
            return;
        }

        if(needShowUserDataProgress()) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-requestUserAllData");
            AlertUtil.showProgress(this);
        }
        fetchUserData(typeFlags);
    }

    /**
     * The flag allows one GetUserData request at a time; a call while one is pending returns at
     * once, and its typeFlags are not sent.
     */
    void fetchUserData(int typeFlags) {
        if(isUserDataRequesting)
            return;
        isUserDataRequesting = true;
        final JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetUserData"));
        MyProfile.getInstance().addUserDataSerial(cmd, typeFlags, true);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // Reset before anything else so that handleOnUserDataReady or later code may start
                // a new request.
                isUserDataRequesting = false;
                JSONCommand c = (JSONCommand)command;
                if(needShowUserDataProgress()) {
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-requestUserAllData");
                    AlertUtil.hideProgress(BaseActivity.this);
                }
                int ret = command.getErrorCode();
                // Error code 0 is treated as success, and the response body replaces the login
                // data in MyProfile.
                if(ret == 0) {
                    MyProfile.getInstance().setLoginData(c.getBody(), false);
                }
                else {
                    lastErrorCommand = c;
                    // If checkNeedUpdate shows its alert, the return skips handleOnUserDataReady;
                    // other errors still reach it with false.
                    if(!ignoreUpdateCheck() && checkNeedUpdate(c))
                        return;
                }
                if(!isActivityDestroyed)
                    handleOnUserDataReady(ret == 0);
            }
        });
        cmd.execute();
    }

    protected boolean ignoreUpdateCheck() {
        return false;
    }

    /**
     * Code 97 shows an alert whose button opens this app's store page, and code 98 shows one whose
     * button finishes the activity. It returns true when an alert was shown, meaning the alert now
     * controls the flow.
     */
    protected boolean checkNeedUpdate(JSONCommand c) {
        int n = c.getErrorCode();
        if(n == 97) {
            AlertUtil.showAlertOK(this, false, c.getErrorMsg(), R.string.common_button_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    executeMarketLink();
                }
            });
            return true;
        }
        else if(n == 98) {
            AlertUtil.showAlertOK(this, false, c.getErrorMsg(), R.string.common_button_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return true;
        }
        return false;
    }

    protected void executeMarketLink() {
        // The activity finishes only if the store intent was started successfully.
        if(executeUrl("market://details?id="+getPackageName()))
            finish();
    }

    protected boolean executeUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the viewer open as its own task apart from this activity's stack.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            startActivity(i);
            return true;
        }
        catch(Throwable t) { }
        return false;
    }

    /**
     * safe function implements
     */
    protected View safeInflate(int resId, ViewGroup parent) {
        // Delegates to ControlUtil with this activity's inflater; the one-argument overload passes
        // a null parent.
        return ControlUtil.safeInflate(getLayoutInflater(),resId,parent);
    }

    protected View safeInflate(int resId) {
        return ControlUtil.safeInflate(getLayoutInflater(),resId,null);
    }

    /**
     * M permission request helper
     * @param permission : request permission string
     * @param messageResId : message resource id.
     * @param requestCode : request code
     * @return true if the permission was requested (M or later)
     */
    public boolean requestPermission(final String permission, final int messageResId, final int requestCode) {
        // Below M it returns false without requesting anything; on those versions permissions are
        // granted at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When a rationale is needed, the request is deferred until the user taps OK on the
            // message alert.
            if (shouldShowRequestPermissionRationale(permission)) {
                AlertUtil.showAlertOK(this, getString(messageResId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[]{permission}, requestCode);
                    }
                });
            } else {
                requestPermissions(new String[]{permission}, requestCode);
            }
            // True means a request was made or queued behind the rationale alert, not that it was
            // granted; the result arrives with requestCode through the framework callback.
            return true;
        }
        else
            return false;
    }
}
