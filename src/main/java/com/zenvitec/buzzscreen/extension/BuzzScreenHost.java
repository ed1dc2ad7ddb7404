package com.zenvitec.buzzscreen.extension;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenvitec.buzzscreen.bridge.DataStorage;
import com.zenvitec.buzzscreen.bridge.EventHandler;
import com.zenvitec.buzzscreen.bridge.MsgRequestHandler;
import com.zenvitec.buzzscreen.bridge.MsgSender;
import com.zenvitec.buzzscreen.bridge.Request;

/**
 * This is main class for host app to communicate with client through the library.
 */
public class BuzzScreenHost {
    /**
     * Every static field is set by init() and setters. Calling other methods before init() leaves
     * context, clientPackage and userProfile null.
     */
    private static Context context;
    private static String clientPackage;
    private static String clientMarketLink;
    /**
     * enableBridgeComponents() enables nothing until this is set.
     */
    static Signature lockScreenSignature;
    private static ClientEventListener clientEventListener;
    private static UserProfile userProfile;

    public static void setLockScreenAppSignature(String sign) {
        // An empty value is ignored and any earlier signature is kept. The string goes to
        // Signature(String), which expects the certificate as hex.
        if (TextUtils.isEmpty(sign)) {
            Log.e("BuzzScreenHost", "[PLEASE FIX] lockScreenAppSignature can not be empty.");
            return;
        }
        BuzzScreenHost.lockScreenSignature = new Signature(sign);
    }

    /**
     * Initializes BuzzScreen SDK. So, this must be invoked
     * when the application invoke onCreate of Application.
     *
     * @param application application object
     * @param clientPackage client package name
     */
    public static void init(Application application, String clientPackage) {
        Log.d("BuzzScreenHost", "init");

        // context and clientPackage must be set before enableBridgeComponents(), which reads the
        // static clientPackage.
        BuzzScreenHost.context = application;
        BuzzScreenHost.clientPackage = clientPackage;

        enableBridgeComponents(context);
        // userProfile must exist before the responder and listeners below, which read it.
        userProfile = new UserProfile(context);

        DataStorage.init(context, clientPackage);
        EventHandler.init(context, clientPackage);
        MsgSender.init(context, clientPackage);

        Installer.install(context, clientPackage, new Installer.InstallListener() {
            @Override
            public void onAlreadyInstalled() {
                Log.d("BuzzScreenHost", "onAlreadyInstalled");
            }

            @Override
            public void onInstallFinished() {
                Log.d("BuzzScreenHost", "onInstallFinished");

                // Enabling at init returned early while the client was absent, so it is retried
                // once installation finishes.
                enableBridgeComponents(context);

                MsgSender msgSender = new MsgSender(context, BuzzScreenHost.clientPackage);
                Request request = new Request(1001, null, null);
                msgSender.send(request);
            }
        });

        MsgRequestHandler.addResponder(2000, new MsgRequestHandler.Responder() {
            @Override
            public Bundle respond(Bundle request) {
                Log.d("BuzzScreenHost", "respond to request:" + "MESSENGER_REQUEST_CODE_CHECK_CONDITION");

                Bundle bundle = new Bundle();
                bundle.putBundle("KEY_USER_PROFILE", userProfile.toBundle());
                return bundle;
            }
        });

        EventHandler.addOnEventListener("EVENT_SYNC_USER_PROFILE", new EventHandler.OnEventListener() {
            @Override
            public void onEvent(Bundle data) {
                Log.d("BuzzScreenHost", "onEvent - EVENT_SYNC_USER_PROFILE");

                Bundle userProfileBundle = data.getBundle("KEY_USER_PROFILE");
                // applyBundle() ignores a null profile bundle.
                userProfile.applyBundle(userProfileBundle);

                if (clientEventListener != null) {
                    clientEventListener.onUserProfileUpdated(userProfile);
                }
            }
        });

        EventHandler.addOnEventListener("EVENT_CLIENT_ACTIVATED", new EventHandler.OnEventListener() {
            @Override
            public void onEvent(Bundle data) {
                Log.d("BuzzScreenHost", "onEvent - EVENT_CLIENT_ACTIVATED");

                if (clientEventListener != null) {
                    clientEventListener.onActivated();
                }
            }
        });

        EventHandler.addOnEventListener("EVENT_CLIENT_DEACTIVATED", new EventHandler.OnEventListener() {
            @Override
            public void onEvent(Bundle data) {
                Log.d("BuzzScreenHost", "onEvent - EVENT_CLIENT_DEACTIVATED");
                if (clientEventListener != null) {
                    clientEventListener.onDeactivated();
                }
            }
        });
    }

    /**
     * Gets the user profile.
     *
     * @return the user profile
     */
    public static UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Clears the user profile and requests to deactivate Client with data clear.
     */
    public static void logout() {
        // The local profile is cleared first, then the client is told to deactivate and clear its
        // data.
        userProfile.clear();
        postDeactivation(true);
    }

    /**
     * Checks if is client activated.
     *
     * @return true, if is client activated
     */
    public static boolean isClientActivated() {
        DataStorage ds = new DataStorage(context);
        return Boolean.valueOf(ds.get("ds_local_sync_CLIENT_ACTIVATED"));
    }

    /**
     * Calls {@link BuzzScreenHost#requestActivation(OnRequestActivateResponseListener, boolean)} with {@code false} as {@code passError}
     *
     * @param listener this will be invoked with the result of requesting
     */
    public static void requestActivation(final OnRequestActivateResponseListener listener) {
        requestActivation(listener, false);
    }

    /**
     * Requests to activate BuzzScreen Client.
     * Before calling this API, the {@link UserProfile} settings could be needed.
     *
     * @param listener this will be invoke with result of requesting
     * @param passError passed on to the message sender with the request
     */
    public static void requestActivation(final OnRequestActivateResponseListener listener, boolean passError) {
        Log.d("BuzzScreenHost", "requestActivation");

        // Runs before the checks so the bridge is reachable when the client replies.
        enableBridgeComponents(context);

        // Checks run in this order, and each reports exactly one error and sends nothing. listener
        // must not be null.
        if (TextUtils.isEmpty(userProfile.getUserId())) {
            listener.onError(RequestActivationError.NOT_ENOUGH_USER_INFO);

            return;
        }

        if (!isClientInstalled()) {
            listener.onError(RequestActivationError.CLIENT_APP_NOT_INSTALLED);
            return;
        }

        if (!isClientVersionCompatible()) {
            listener.onError(RequestActivationError.CLIENT_NOT_SUPPORTED_VERSION);
            return;
        }

        Bundle data = new Bundle();
        data.putBundle("KEY_USER_PROFILE", userProfile.toBundle());

        MsgSender msgSender = new MsgSender(context, clientPackage);
        Request request = new Request(2001, data, new Request.OnResponseListener() {
            @Override
            public void onResponse(Bundle bundle) {
                Log.d("BuzzScreenHost", "onResponse");

                // "Already activated" takes precedence. A reply with neither flag counts as
                // UNKNOWN_ERROR.
                if (bundle.getBoolean("RESPONSE_CLIENT_ALREADY_ACTIVATED", false)) {
                    listener.onAlreadyActivated();
                } else if (bundle.getBoolean("RESPONSE_CLIENT_ACTIVATED", false)) {
                    listener.onActivated();
                } else {
                    listener.onError(RequestActivationError.UNKNOWN_ERROR);
                }
            }

            @Override
            public void onFail(Request.FailReason reason) {
                Log.d("BuzzScreenHost", "onFail");

                listener.onError(RequestActivationError.UNKNOWN_ERROR);
            }
        });
        msgSender.send(request, passError);
    }

    /**
     * Requests to deactivate Client.
     */
    public static void requestDeactivation() {
        postDeactivation(false);
    }

    /**
     * Fire-and-forget event: no response or failure is reported back.
     */
    private static void postDeactivation(boolean isClearData) {
        Log.d("BuzzScreenHost", "requestDeactivation");

        enableBridgeComponents(context);

        Bundle data = new Bundle();
        data.putBoolean("KEY_CLEAR_DATA", isClearData);

        EventHandler eventHandler = new EventHandler(context, clientPackage);
        eventHandler.post("EVENT_DEACTIVATE_CLIENT", data);
    }

    /**
     * Try launch Client and if it does not installed,
     * the MarketLink will open.
     * You can set the MarketLink with {@link BuzzScreenHost#setClientMarketLink(String)},
     * the default value is "market://details?id={CLIENT_PACKAGE}".
     */
    public static void launchClient() {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(clientPackage);

        if (i != null) {
            Log.d("BuzzScreenHost", "requestActivationWithLaunch - launch L");

            // NEW_TASK is needed because context is the Application, not an Activity. CLEAR_TASK
            // replaces any task the client already has.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } else {
            Log.d("BuzzScreenHost", "requestActivationWithLaunch - market");
            openMarketLink();
        }
    }

    /**
     * Enables the three bridge components together, and only when the client is installed, a
     * lock-screen signature is set, the components are not already enabled, and one of the
     * client's signing certificates equals that signature.
     */
    static void enableBridgeComponents(Context context) {
        Log.d("BuzzScreenHost", "enableBridgeComponents");

        if (!ComponentManager.isInstalled(context, clientPackage)) {
            Log.d("BuzzScreenHost", "enableBridgeComponents : L app not installed");
            return;
        }

        if (lockScreenSignature == null) {
            Log.d("BuzzScreenHost", "enableBridgeComponents : L app signature not exists");
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();

            if (ComponentManager.isEnabled(pm, context.getPackageName())) {
                Log.d("BuzzScreenHost", "enableBridgeComponents : already enabled");
                return;
            }

            Signature[] sigs = pm.getPackageInfo(clientPackage, PackageManager.GET_SIGNATURES).signatures;

            if (sigs != null) {
                for (Signature cert: sigs) {
                    if (lockScreenSignature.equals(cert)) {
                        ComponentManager.enableComponent(context, "com.zenvitec.buzzscreen.bridge.MessengerService");
                        ComponentManager.enableComponent(context, "com.zenvitec.buzzscreen.bridge.EventReceiver");
                        ComponentManager.enableComponent(context, "com.zenvitec.buzzscreen.bridge.DataProvider");
                        Log.d("BuzzScreenHost", "enableBridgeComponents : enabled");
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("BuzzScreenHost", "enableBridgeComponents : component name not found");
            e.printStackTrace();
        }
    }

    /**
     * Sets the {@link BuzzScreenHost.ClientEventListener}.
     *
     * @param listener this will be invoked on event
     */
    public static void setClientEventListener(ClientEventListener listener) {
        clientEventListener = listener;
    }

    /**
     * Sets the client's MarketLink.
     *
     * @param clientMarketLink the client's MarketLink
     */
    public static void setClientMarketLink(String clientMarketLink) {
        BuzzScreenHost.clientMarketLink = clientMarketLink;
    }

    /**
     * Checks if is Client is installed.
     *
     * @return if Client is installed
     */
    public static boolean isClientInstalled() {
        return ComponentManager.isInstalled(context, clientPackage);
    }

    /**
     * Checks if is Client version compatible.
     *
     * @return if Client version compatible
     */
    public static boolean isClientVersionCompatible() {
        return ComponentManager.isVersionCompatible(context, clientPackage, "com.zenvitec.buzzscreen.sdk.host_client");
    }

    private static void openMarketLink() {
        try {
            final String fullMarketLink = "market://details?id=";
            String marketLink;

            if (!TextUtils.isEmpty(clientMarketLink)) {
                marketLink = clientMarketLink;
            } else {
                marketLink = fullMarketLink + clientPackage;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // When no app handles the market link, the web store page is opened. It always uses
            // clientPackage, ignoring any custom link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + clientPackage));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static void syncUserProfile(boolean forceSync) {
        enableBridgeComponents(context);

        Bundle data = new Bundle();
        data.putBundle("KEY_USER_PROFILE", userProfile.toBundle());

        EventHandler eventHandler = new EventHandler(context, clientPackage);
        eventHandler.post("EVENT_SYNC_USER_PROFILE", data, forceSync);
    }

    /**
     * Interface definition for a callback to be invoked
     * when any changes to the client from user.
     */
    public interface ClientEventListener {

        /**
         * Called when a client activated.
         */
        void onActivated();

        /**
         * Called when a client deactivated.
         */
        void onDeactivated();

        /**
         * Called when a client updates user profile.
         *
         * @param userProfile the user profile
         */
        void onUserProfileUpdated(UserProfile userProfile);
    }

    /**
     * Interface definition for a callback to be invoked
     * when result of {@link BuzzScreenHost#requestActivation(OnRequestActivateResponseListener, boolean)}
     */
    public interface OnRequestActivateResponseListener {

        /**
         * on activated
         */
        void onActivated();

        /**
         * on already activated
         */
        void onAlreadyActivated();

        /**
         * on error
         *
         * @param errorType the error type
         */
        void onError(RequestActivationError errorType);
    }

    /**
     * Type of error
     */
    public enum RequestActivationError {
        /**
         * Client application not installed
         */
        CLIENT_APP_NOT_INSTALLED,
        /**
         * Client not supported version
         */
        CLIENT_NOT_SUPPORTED_VERSION,
        /**
         * Not enough user profile information
         */
        NOT_ENOUGH_USER_INFO,
        /**
         * Unknown error
         */
        UNKNOWN_ERROR,
    }
}
