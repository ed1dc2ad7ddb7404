// Stand-in for Facebook SDK: login starts a local login intent whose result CallbackManager handles.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
    }

    /**
     * Ignores the permissions and starts a local login action instead of Facebook's login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void logOut() { }
}
