/*
 * Serves as the base for screens that show a cookie count and open Tapjoy ad placements, while
 * subclasses supply the layout, the control setup and the cookie display. onCreate sets the
 * layout, then runs handleOnCreate and initControls, and by default starts a background Tapjoy
 * connection. A placement request goes through showTapjoyPlacement, which acts on connectionState.
 * After a failed connection it reconnects and shows the placement once connected. While a
 * connection is pending it only records the request. Otherwise it requests content behind a
 * loading dialog and a 15-second timeout. Content-ready, request failure and timeout each clear
 * the dialog and timer, and failures end in a "no ad" alert once a placement has been requested.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public abstract class BaseCookieActivity extends BaseActivity implements TJPlacementListener{
    enum TapjoyConnectionState {
        Connecting, Connected, ConnectFailed
    }
    /**
     * True between onResume and onPause.
     */
    protected boolean isActivityResumed;
    /**
     * Set by the first showTapjoyPlacement call and never cleared here; until then showNoAdAlert
     * stays silent, so a failed background connect at startup shows no alert.
     */
    protected boolean tapjoyStarted;
    /**
     * When true, a successful connection immediately shows pendingPlacement; it is set from
     * initTapjoy's argument or by a placement request made while still connecting.
     */
    protected boolean needTapjoyPlacement;
    protected abstract void updateCookieCount();
    protected abstract void initControls();
    protected abstract int getLayoutId();
    protected abstract void handleOnCreate(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before handleOnCreate and initControls so subclasses can look up their
        // views in them.
        setContentView(getLayoutId());
        handleOnCreate(savedInstanceState);
        initControls();
        // Background connect with no dialog; a subclass may clear needInitTapjoy, for example in
        // handleOnCreate, to skip it.
        if (needInitTapjoy)
            initTapjoy(false);
    }

    @Override
    protected void onResume() {
        isActivityResumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isActivityResumed = false;
        super.onPause();
    }

    @Override
    protected void handleOnUserDataReady(boolean success) {
        super.handleOnUserDataReady(success);
        // Refreshes the subclass's cookie display whenever user data arrives, even when success is
        // false.
        updateCookieCount();
    }

    protected void showFreeOfferWall() {
        Intent i = new Intent(this, OfferwallActivity.class);
        startActivity(i);
    }

    protected void showAgreement() {
        AppUtil.executeUrl(this, getString(R.string.etc_url_agreement));
    }

    protected void showOfferWall(int idx) {
        // idx indexes the configured free offer wall names, and an out-of-range idx throws; names
        // other than "tapjoy" and "tapjoyVideo" are only tracked and open nothing.
        String wall = RawData.getInstance().getFreeOfferWalls()[idx];
        AppInfo.getInstance().trackScreenView("오퍼월_" + wall);

        if ("tapjoy".equals(wall) || "tapjoyVideo".equals(wall))
            showTapjoyPlacement(wall);
    }

    protected boolean needInitTapjoy = true;
    protected void initTapjoy(boolean showPlacement) {
        // Recorded before connecting so the listener knows whether to show pendingPlacement on
        // success.
        this.needTapjoyPlacement = showPlacement;
        if (showPlacement)
            showTapjoyLoading();
        connectionState = TapjoyConnectionState.Connecting;
        // An empty flag table connects with default options.
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        Tapjoy.connect(this, getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                connectionState = TapjoyConnectionState.Connected;
                // The user id is set on every connect and again before each placement request.
                Tapjoy.setUserID(getAdUserId());
                if (needTapjoyPlacement) {
                    hideTapjoyLoading();

                    // pendingPlacement is the wall saved by the showTapjoyPlacement call that led
                    // to this connect.
                    showTapjoyPlacement(pendingPlacement);
                }
            }

            @Override
            public void onConnectFailure() {
                hideTapjoyLoading();

                connectionState = TapjoyConnectionState.ConnectFailed;
                showNoAdAlert();
            }
        });
    }

    protected String getAdUserId() {
        // For example, member uid 123 and time offset 45 give "123_45".
        return MyProfile.getInstance().getMemberUid() + "_" + JSONCommand.getTimeOffset();
    }
    protected String getTapjoyPlacement() {
        // "tapjoyVideo" maps to the VideoAd placement; "tapjoy" and anything else map to
        // CookieStore.
        return "tapjoyVideo".equals(pendingPlacement)?"VideoAd":"CookieStore";
    }
//--------------------------
// Tapjoy
    TJPlacement placement;
    String pendingPlacement;
    /**
     * Null until initTapjoy first runs; showTapjoyPlacement then treats it like Connected, because
     * neither of its branches matches.
     */
    TapjoyConnectionState connectionState;
    ProgressDialog loadingDialog;
    void showNoAdAlert() {
        placement = null;
        if (!tapjoyStarted)
            return;
        // Defers the alert by 1 ms through DelayedCommand instead of showing it directly in the
        // current callback.
        DelayedCommand timer = new DelayedCommand(1L);
        timer.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.showAlertOK(BaseCookieActivity.this, getString(R.string.mycookie_alert_no_tapjoy_ad));
            }
        });
        timer.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and the dialog so the timeout cannot fire and the dialog is not left
        // showing after destroy.
        cancelTimeout();
        hideTapjoyLoading();
        super.onDestroy();
    }

    void showTapjoyPlacement(String wall) {
        tapjoyStarted = true;
        pendingPlacement = wall;
        // initTapjoy(true) shows the loading dialog and, on success, calls back here with the
        // saved pendingPlacement.
        if (connectionState == TapjoyConnectionState.ConnectFailed) {
            initTapjoy(true);
            return;
        } else if (connectionState == TapjoyConnectionState.Connecting) {
            // Only the latest wall is kept; the connect listener shows it.
            needTapjoyPlacement = true;
            return;
        }
        Tapjoy.setUserID(getAdUserId());
        placement = new TJPlacement(this, getTapjoyPlacement(), this);
        // Content arrives through onContentReady; failure comes through onRequestFailure or the
        // timeout.
        placement.requestContent();

        showTapjoyLoading();
        startTimeout();
    }

    protected void showTapjoyLoading() {
        // Dismisses any earlier dialog so at most one is tracked.
        hideTapjoyLoading();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.show();
    }

    protected void hideTapjoyLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    DelayedCommand timeoutCommand;
    void startTimeout() {
        // Replaces any earlier timer so only the latest request can time out.
        cancelTimeout();
        timeoutCommand = new DelayedCommand(15 * 1000L);
        timeoutCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                onPlacementFailed();
            }
        });
        timeoutCommand.execute();
    }

    void cancelTimeout() {
        // No-op before the first startTimeout.
        if (timeoutCommand == null)
            return;
        timeoutCommand.cancel();
    }

    void onPlacementFailed() {
        // Shared by request failure and timeout.
        cancelTimeout();
        hideTapjoyLoading();
        showNoAdAlert();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Request Success");
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Error : " + tjError);

        onPlacementFailed();
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // placement is cleared by showNoAdAlert after a failure or timeout, so content arriving
        // late is not shown.
        if (placement == null)
            return;

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Ready");

        hideTapjoyLoading();
        cancelTimeout();
        placement.showContent();

        AppInfo.getInstance().trackScreenView("동영상광고");
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Content Show");
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Content dismiss");
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is routed to the in-app billing manager instead of BaseActivity.
        if (requestCode == 4) {
            InAppManager.getInstance().handleActivityResult(resultCode, requestCode, data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
