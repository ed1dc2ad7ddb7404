/*
 * Base activity for signing in with Google through Firebase, or with Facebook. connectSNS shows
 * progress and starts the chosen flow. Results come back through onActivityResult, the Facebook
 * callbacks or a Firebase task, and they end in fireSNSConnected or fireSNSFailed. Those two hide
 * the progress, store a fresh SNSRequestResult and pass it to the subclass's handleSNSConnected or
 * to handleSNSFailed. The Google client is built in onCreate, so no flow may start before it.
 * accessToken and serverAuthCode mark an existing session and decide whether a new connect logs
 * out first. Both sessions are cleared in onDestroy.
 */
package com.qualavik.mylittlepet.sns;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import app.util.AlertUtil;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

import org.json.JSONObject;

// sns 연동에서 기본 역할을 하는 액티비티.
abstract public class SNSAccountActivity extends BaseActivity implements FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener {
    public enum SNSAccountType { None, Google, Facebook };
    /**
     * Success is defined by a non-null authToken; failure results set only errorMsg.
     */
    public class SNSRequestResult {
        String authToken;
        SNSFriend myProfile;
        SNSAccountType accountType;
        String errorMsg;

        public boolean isSucceeded() {
            return authToken != null;
        }
        public SNSAccountType getSnsAccountType() { return accountType; }
        public String getSNSAccountTypeStr() {
            // Facebook maps to "F" and Google to "G"; None falls through to the empty string.
            switch (accountType) {
                case Facebook : return "F";
                case Google : return "G";
            }
            return "";
        }

        public String getAuthToken() {
            return authToken;
        }
        public SNSFriend getMyProfile() {
            return myProfile;
        }
        public String getErrorMsg() {
            return errorMsg;
        }
    }

    CallbackManager callbackManager;
    AccessToken accessToken;

    GoogleApiClient googleApiClient;
    String serverAuthCode;
    FirebaseAuth firebaseAuth;

    protected SNSRequestResult requestResult;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String web_client_id = getString(R.string.default_web_client_id);
        // Both the id token and the server auth code are requested with the web client id, because
        // firebaseAuthWithGoogle needs both to build the Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(web_client_id)
                .requestServerAuthCode(web_client_id)
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(this, this)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Sessions are cleared on destroy, so a sign-in never outlives this activity.
        resetSession();
        signOutGoogleAccount();
    }

    public abstract void handleSNSConnected(SNSRequestResult result);

    protected void fireSNSFailed(String msg) {		// 실패. msg가 null이면 화면에 표시하지 않는다.
        if (Logger.canLog) Logger.writeLog(Logger.TAG_SNS, "notifySNSFailed : " + msg);
        AlertUtil.hideProgress(this);
        // Progress is hidden before the destroyed check so the dialog is never left showing, and
        // no result is delivered to a destroyed activity.
        if (isActivityDestroyed) return;

        requestResult = new SNSRequestResult();
        requestResult.errorMsg = msg;
        handleSNSFailed(msg);
    }

    protected void fireSNSConnected(SNSAccountType accountType, String token, SNSFriend myProfile) {
        AlertUtil.hideProgress(this);
        if (isActivityDestroyed) return;

        requestResult = new SNSRequestResult();
        requestResult.authToken = token;
        requestResult.myProfile = myProfile;
        requestResult.accountType = accountType;
        handleSNSConnected(requestResult);
    }

    public void handleSNSFailed(String msg) {
        // A null message, as sent on Facebook cancel or a lost token, fails silently without an
        // alert.
        if (msg != null) AlertUtil.showAlertOK(this, msg);
    }

    public void connectSNS(SNSAccountType accountType, boolean reconnect) {
        AlertUtil.showProgress(this);
        switch (accountType) {
            case Google :
                startGoogleSignIn(reconnect);
                break;
            case Facebook :
                connectFacebook(reconnect);
                break;
        }
    }

    // facebook 계정 연동 시작
    protected void connectFacebook(boolean reconnect) {
        // Logs out first unless this is a reconnect with no token: reconnect=false always logs
        // out, reconnect=true logs out only if a token is held.
        if (!reconnect || accessToken != null) logOutFacebook();

        // A fresh CallbackManager per attempt; onActivityResult forwards the Facebook result to
        // it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google result is recognized by its request code and never reaches Facebook. Other
        // results go to the Facebook callback manager, and to super only if it does not consume
        // them.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result == null || !result.isSuccess()) {
                fireSNSFailed(getString(R.string.etc_alert_error_receive_info));
            } else {
                firebaseAuthWithGoogle(result.getSignInAccount());
            }
            return;
        }
        if (callbackManager != null) {
            if (callbackManager.onActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {	// facebook 로그인 성공
        // The token is stored before the profile request because handleFacebookProfile reads it
        // when the response arrives.
        accessToken = loginResult.getAccessToken();
        requestFacebookProfile();
    }
    @Override
    public void onCancel() {
        fireSNSFailed(null);
    }
    @Override
    public void onError(FacebookException error) {
        fireSNSFailed(error.getLocalizedMessage());
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    void requestFacebookProfile() {
        // The asynchronous Graph "me" request asks for id, name and a 100-pixel picture;
        // SNSFriend's Facebook constructor reads the picture URL from this response.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object == null) {
                            fireSNSFailed(getString(R.string.etc_alert_error_receive_info));
                        } else {
                            handleFacebookProfile(object);
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture.height(100)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    void handleFacebookProfile(JSONObject json) {   // 계정 정보 받아오기 성공
        // The token can be cleared by a logout while the request is in flight; that case ends as a
        // silent failure.
        if (accessToken == null) {
            fireSNSFailed(null);
            return;
        }
        SNSFriend friend = new SNSFriend(json, SNSAccountType.Facebook);
        fireSNSConnected(SNSAccountType.Facebook, accessToken.getToken(), friend);
    }

    // sns 세션 초기화
    void resetSession() {
        callbackManager = null;
        logOutFacebook();
    }

    // google account 연동 시작
    static final int RC_SIGN_IN = 1;

    void signOutGoogleAccount() { signOutGoogle(false);  }
    void startGoogleSignIn(boolean reconnect) {
        // A fresh connect over an existing Google session signs out first, and the sign-out
        // callback calls back here. Because signOutGoogle clears serverAuthCode before signing
        // out, that second call goes straight to the sign-in intent.
        if (!reconnect && serverAuthCode != null) {
            signOutGoogle(true);        // logout후 startGoogleSignIn()을 다시 호출한다.
            return;
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        fireSNSFailed(getString(R.string.etc_alert_error_receive_info));
    }
    void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // The server auth code marks the Google session and becomes the authToken of the result.
        serverAuthCode = acct.getServerAuthCode();

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), serverAuthCode);

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            completeGoogleSignIn();
                        } else {
                            fireSNSFailed(getString(R.string.etc_alert_error_receive_info));
                        }
                    }
                });
    }

    void completeGoogleSignIn() {
        // fireSNSConnected replaces this requestResult with a new one holding the same three
        // values.
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        SNSFriend friend = new SNSFriend(firebaseUser);

        requestResult = new SNSRequestResult();
        requestResult.authToken = serverAuthCode;
        requestResult.myProfile = friend;
        requestResult.accountType = SNSAccountType.Google;
        fireSNSConnected(requestResult.accountType, requestResult.authToken, requestResult.myProfile);
    }

    // 연동 해제
    public void signoutSNSAccount() {
        signOutGoogle(false);
        logOutFacebook();
    }

    void logOutFacebook() {        // facebook logout
        // State is reset before calling the SDK, so the token is gone even if logOut throws.
        accessToken = null;
        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable ignored) { }
    }
    void signOutGoogle(boolean thenSignIn) {        // google logout
        // Cleared before signing out so startGoogleSignIn(false) from the callback does not loop
        // into another sign-out.
        serverAuthCode = null;
        try {
            PendingResult<Status> signoutResult = Auth.GoogleSignInApi.signOut(googleApiClient);
            if (thenSignIn) {
                signoutResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        startGoogleSignIn(false);
                    }
                });
            }
        } catch (Throwable ignored) { }
    }
}
