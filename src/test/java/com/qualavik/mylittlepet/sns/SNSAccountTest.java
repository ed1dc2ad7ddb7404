package com.qualavik.mylittlepet.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.etc.EtcTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.StartPetActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Sign-in (SNSAccountActivity) through the sign-in stand-ins, in the settings and on the first run. */
public class SNSAccountTest extends EtcTest {
    /** The user signs in on the sign-in screen the activity opened, with this account. */
    static void signIn(Activity a, String id, String name) throws Exception {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", name));
        settle(500);
    }

    /**
     * The loading popup swings while the sign-in screen is up; the host's frames, which run without the clock by
     * default, would never let the looper idle then. From the room on, they follow the clock, as on a device.
     */
    ActivityController<MainActivity> room() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        ShadowChoreographer.setPaused(true);
        return main;
    }

    @After
    public void framesAsBefore() {
        ShadowChoreographer.setPaused(false); // the host keeps it from test to test
    }

    static String member(String uid) throws Exception {
        return post("GetUserData", "memberUid=" + uid);
    }

    @Test
    public void googleAndFacebookLinkAndUnlinkAndANewInstallRecoversItsMember() throws Exception {
        ActivityController<MainActivity> main = room();
        ActivityController<SettingActivity> settings = openSettings(main);
        SettingActivity s = settings.get();
        String uid = MyProfile.getInstance().getMemberUid();
        row(s, "userAuth").findViewById(R.id.btn_setting_google).performClick();
        signIn(s, "ann@example.com", "Ann");
        press(s, R.id.btn_ok); // take the account's name
        assertTrue(settleUntil(() -> "Ann".equals(MyProfile.getProfile().getNickname(false)), 3000));
        assertTrue(row(s, "userAuth").findViewById(R.id.btn_setting_google).isSelected());
        row(s, "userAuth").findViewById(R.id.btn_setting_facebook).performClick();
        signIn(s, "fb-ann", "Ann B");
        assertTrue(settleUntil(() -> MyProfile.getProfile().isFacebookConnected(), 3000));
        assertTrue(member(uid), member(uid).contains("\"facebook\":\"Y\",\"google\":\"Y\""));
        // disconnect Google
        row(s, "userAuth").findViewById(R.id.btn_setting_google).performClick();
        press(s, R.id.btn_ok);
        assertTrue(settleUntil(() -> !MyProfile.getProfile().isGoogleConnected(), 3000));
        assertFalse(row(s, "userAuth").findViewById(R.id.btn_setting_google).isSelected());
        assertTrue(member(uid).contains("\"facebook\":\"Y\",\"google\":\"N\""));
        // a new install: "Connect account" on the first run brings the member back through Facebook
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
        MyProfile.getInstance().logout();
        afterLogout();
        StartPetActivity start = openFirstRun();
        start.findViewById(R.id.tv_connect_sns).performClick();
        press(start, R.id.btn_connect_facebook);
        signIn(start, "fb-ann", "Ann B");
        assertTrue(settleUntil(() -> top(start.getWindow().getDecorView(), R.id.text_message) != null, 3000));
        assertEquals(start.getString(R.string.start_alert_loaded_existing_account), popupText(start));
        press(start, R.id.btn_ok);
        assertEquals(uid, MyProfile.getInstance().getMemberUid());
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
    }

    /** Another install, already linked to this Google account; its member uid. */
    static String otherInstall(String email) throws Exception {
        String uid = new JSONObject(post("RegisterMember", "petId=1001&name=Rex")).getJSONObject("body").getString("memberUid");
        post("SyncExternalAuth", "memberUid=" + uid + "&type=G&loginType=S&token=t&userId=" + googleUid(email));
        return uid;
    }

    static String googleUid(String email) throws Exception {
        return new SNSFriend(new JSONObject().put("id", email), SNSAccountActivity.SNSAccountType.Google).getUid();
    }

    /** An account another member holds: "overwrite" moves it to this member; "use existing" turns this install into that member. */
    @Test
    public void anAccountAnotherMemberHoldsIsOverwrittenOrTakenOver() throws Exception {
        otherInstall("bob@example.com");
        String cat = otherInstall("cat@example.com");
        SettingActivity s = openSettings(room()).get();
        String me = MyProfile.getInstance().getMemberUid();
        row(s, "userAuth").findViewById(R.id.btn_setting_google).performClick();
        signIn(s, "bob@example.com", "Bob");
        assertEquals(s.getString(R.string.setting_alert_overwrite_account), popupText(s));
        press(s, R.id.btn_cancel); // overwrite
        assertEquals(s.getString(R.string.setting_alert_warning_overwrite), popupText(s));
        press(s, R.id.btn_ok);
        signIn(s, "bob@example.com", "Bob"); // signed in again, now with overWrite=Y
        assertTrue(settleUntil(() -> MyProfile.getProfile().isGoogleConnected(), 3000));
        assertEquals(me, MyProfile.getInstance().getMemberUid());
        String linked = post("SyncExternalAuth", "type=G&loginType=S&token=t&userId=" + googleUid("bob@example.com"));
        assertTrue(linked, linked.contains("\"memberUid\":\"" + me + "\""));
        // unlinked again, then signed in with an account that cat's install holds: use that member
        press(s, R.id.btn_cancel); // no profile import
        row(s, "userAuth").findViewById(R.id.btn_setting_google).performClick();
        press(s, R.id.btn_ok);
        assertTrue(settleUntil(() -> !MyProfile.getProfile().isGoogleConnected(), 3000));
        row(s, "userAuth").findViewById(R.id.btn_setting_google).performClick();
        signIn(s, "cat@example.com", "Cat");
        press(s, R.id.btn_ok); // use existing
        assertEquals(cat, MyProfile.getInstance().getMemberUid());
        assertEquals("Rex", MyProfile.getPets().getFirstHomePetInfo(true).getName());
    }

    /** The id sent for an account is the SHA-1 hex of its id or e-mail (a Google account through Firebase); none without one. */
    @Test
    public void theSignInIdIsTheSha1OfTheAccountIdOrEmail() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                new SNSFriend(new JSONObject().put("id", "abc").put("name", "A"), SNSAccountActivity.SNSAccountType.Google).getUid());
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                new GoogleSignInAccount("abc", "A").getIdToken(), null));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new SNSFriend(FirebaseAuth.getInstance().getCurrentUser()).getUid());
        assertNull(new SNSFriend(new JSONObject().put("name", "A"), SNSAccountActivity.SNSAccountType.Google).getUid());
    }

    StartPetActivity openFirstRun() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settleUntil(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null, 5000);
        Intent register = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();
        starter = Robolectric.buildActivity(StartPetActivity.class, register).setup();
        return starter.get();
    }
}
