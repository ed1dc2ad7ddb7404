// Stand-in for Facebook SDK: hands the login activity result to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private FacebookCallback<LoginResult> callback;

    public void register(FacebookCallback<LoginResult> callback) { this.callback = callback; }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) return false;
        // Every non-OK result calls onCancel; the SDK also reports errors through onError.
        if (resultCode == Activity.RESULT_OK) callback.onSuccess(new LoginResult(AccessToken.local(data)));
        else callback.onCancel();
        return true;
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
