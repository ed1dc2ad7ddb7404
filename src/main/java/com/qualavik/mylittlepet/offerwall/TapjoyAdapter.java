/*
 * Bridges the app's offerwall interface to the Tapjoy SDK. It does this through a small connection
 * state machine and one placement request at a time. onCreate starts a silent connect.
 * loadPlacement either retries a failed connect, defers until the connect finishes, or requests
 * content and starts a loading dialog and a timeout. The request then ends in exactly one of two
 * ways: onContentReady shows the content, or abortPlacementRequest (reached from the timeout or
 * from onRequestFailure) clears the placement and shows a no-ad alert.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.FrameLayout;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.AlertUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyAdapter extends OfferwallAdapter implements TJPlacementListener {
    /**
     * Connecting is set before every Tapjoy.connect call, and only the connect listener moves it
     * to Connected or ConnectFailed.
     */
    enum ConnectionState { Connecting, Connected, ConnectFailed }

    ProgressDialog loadingDialog;
    ConnectionState connectionState;
    TJPlacement placement;
    /**
     * Requested placement type kept across a deferred connect, so onConnectSuccess can replay
     * loadPlacement with it.
     */
    String pendingPlacement;
    DelayedCommand timeoutCommand;

    /**
     * When true, a finished connect must hide the loading dialog and load pendingPlacement; it is
     * false for the silent connect from onCreate.
     */
    protected boolean needTapjoyPlacement;
    /**
     * Becomes true on the first user request; until then showNoAdAlert stays silent, so a failed
     * startup connect shows no alert.
     */
    protected boolean tapjoyStarted;

    @Override
    public String getName() {
        return "tapjoy";
    }

    @Override
    public String getDisplayName() {
        return Constants.getResString(R.string.etc_ui_channel_tapjoy);
    }

    @Override
    public String[] getNeededPermission() { return null; }

    @Override
    public String getNeededPermissionNames() {
        return null;
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        // Connects early without a placement, so a later request usually finds the state already
        // Connected.
        initTapjoy(false);
    }

    @Override
    public boolean canEmbed() {
        return true;
    }
    @Override
    public boolean needEmbed(String className) {
        // Only Tapjoy's own ad activity is reported as needing embedding; any other class name
        // gives false.
        if ("com.tapjoy.TJAdUnitActivity".equals(className)) return true;
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        Tapjoy.onActivityStart(activity);
    }

    @Override
    public void onStop() {
        super.onStop();

        Tapjoy.onActivityStop(activity);
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout contentFrame) {
        // Always requests "CookieStore", which getTapjoyPlacement maps to the "CookieStore"
        // placement.
        String placement = "CookieStore";

        loadPlacement(placement);
    }

    protected void initTapjoy(boolean needPlacement) {

        needTapjoyPlacement = needPlacement;
        if (needPlacement) showTapjoyLoading();

        connectionState = ConnectionState.Connecting;

        Hashtable<String, Object> connectFlags = new Hashtable<>();

        Tapjoy.connect(activity, activity.getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {

            @Override
            public void onConnectSuccess() {
                connectionState = ConnectionState.Connected;
                // The user ID is set right after connecting and again before each request in
                // loadPlacement.
                Tapjoy.setUserID(getAdUserId());

                // Set either by initTapjoy(true) or by loadPlacement while Connecting; replaying
                // loadPlacement now passes its Connected path.
                if (needTapjoyPlacement) {
                    hideTapjoyLoading();
                    loadPlacement(pendingPlacement);
                }
            }

            @Override
            public void onConnectFailure() {
                // The dialog is hidden whether or not it was shown; showNoAdAlert then alerts only
                // if a request was made.
                hideTapjoyLoading();

                connectionState = ConnectionState.ConnectFailed;
                showNoAdAlert();
            }
        });
    }

    protected String getTapjoyPlacement() {
        // Maps the request type to a Tapjoy placement name: "tapjoyVideo" gives "VideoAd", and
        // every other value, null included, gives "CookieStore".
        if ("tapjoyVideo".equals(pendingPlacement)) return "VideoAd";
        return "CookieStore";
    }

    void showNoAdAlert() {
        // Clearing the placement makes a late onContentReady return without showing content after
        // an abort.
        placement = null;

        if (!tapjoyStarted) return;

        // The alert is posted through a DelayedCommand instead of shown inline, and is skipped if
        // the activity was cleared by then.
        DelayedCommand command = new DelayedCommand(1);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command c) {
                if (activity == null) return;
                AlertUtil.showAlertOK((BaseActivity) activity, activity.getString(R.string.mycookie_alert_no_tapjoy_ad));
            }
        });
        command.execute();
    }

    protected void showTapjoyLoading() {
        // Dismisses any earlier dialog first, so repeated requests leave only one on screen.
        hideTapjoyLoading();

        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("Loading...");
        loadingDialog.show();
    }
    protected void hideTapjoyLoading() {
        if (loadingDialog != null) {
            // Any exception from dismiss is swallowed, and the reference is cleared regardless.
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Throwable ignored) {
            }
            loadingDialog = null;
        }
    }

    void startTimeout() {
        cancelTimeout();

        // If neither onContentReady nor onRequestFailure arrives before this 15000 delay fires,
        // the request is aborted.
        timeoutCommand = new DelayedCommand(15000);
        timeoutCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command c) {
                abortPlacementRequest();
            }
        });
        timeoutCommand.execute();
    }

    void cancelTimeout() {
        if (timeoutCommand == null) return;

        timeoutCommand.cancel();
    }

    void abortPlacementRequest() {
        // Cancelling the timeout stops a second abort from firing after a failure-driven abort.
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

        // The abort is deferred through a DelayedCommand rather than run inside the SDK callback.
        DelayedCommand command = new DelayedCommand(1);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command c) {
                abortPlacementRequest();
            }
        });
        command.execute();
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // A null placement means the request was already aborted by the timeout or a failure, so
        // the ready content is ignored.
        if (placement == null) return;

        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Tapjoy Placement Ready");

        hideTapjoyLoading();

        // The timeout is cancelled before showing, so it cannot abort content that is already on
        // screen.
        cancelTimeout();

        placement.showContent();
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

    void loadPlacement(String type) {
        // Requests with no attached activity are dropped before any state changes.
        if (activity == null) return;

        tapjoyStarted = true;

        pendingPlacement = type;

        // After a failed connect, initTapjoy(true) retries it with the loading dialog, and the
        // connect listener loads pendingPlacement if the retry succeeds.
        if (connectionState == ConnectionState.ConnectFailed) {
            // try tapjoy connect again
            initTapjoy(true);
            return;

        } else if (connectionState == ConnectionState.Connecting) {
            // do later
            needTapjoyPlacement = true;
            return;
        }

        // Only reached when Connected: the request is created and sent, then the loading dialog
        // and the timeout cover the wait for the listener callbacks.
        Tapjoy.setUserID(getAdUserId());

        placement = new TJPlacement(activity, getTapjoyPlacement(), this);
        placement.requestContent();

        showTapjoyLoading();
        startTimeout();
    }

}
