package com.zenvitec.buzzscreen.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.etc.EtcTest;
import com.zenvitec.buzzscreen.bridge.LockScreenClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The lock-screen bridge (BuzzScreenHost) from the app's start, against the lock-screen app's stand-in. */
public class BuzzScreenHostTest extends EtcTest {
    @Test
    public void theMemberReachesTheClientWhichTheSettingLaunchesActivatesAndDeactivates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(BuzzScreenHost.getUserProfile()); // init at the app's start
        LockScreenClient client = LockScreenClient.install(app, app.getString(R.string.l_app_package));
        SettingActivity s = openSettings(firstRun("Biscuit")).get();
        String uid = MyProfile.getInstance().getMemberUid();
        // the new member's profile went to the client, sealed
        assertEquals(uid, BuzzScreenHost.getUserProfile().getUserId());
        assertEquals(uid, client.event("EVENT_SYNC_USER_PROFILE").getBundle("KEY_USER_PROFILE").getString("KEY_USER_ID"));
        // the setting opens the client
        clickRow(s, "setting.home.buzzvill");
        assertEquals(client.pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // activation: asked of the client, which answers and shares that it is active
        List<String> heard = new ArrayList<>();
        BuzzScreenHost.requestActivation(new BuzzScreenHost.OnRequestActivateResponseListener() {
            @Override public void onActivated() { heard.add("activated"); }
            @Override public void onAlreadyActivated() { heard.add("already"); }
            @Override public void onError(BuzzScreenHost.RequestActivationError error) { heard.add(error.name()); }
        });
        settle(300);
        assertEquals("[activated]", heard.toString());
        assertTrue(BuzzScreenHost.isClientActivated());
        BuzzScreenHost.requestDeactivation();
        settle(300);
        assertFalse(client.event("EVENT_DEACTIVATE_CLIENT").getBoolean("KEY_CLEAR_DATA"));
        assertFalse(BuzzScreenHost.isClientActivated());
        // with the client's signature, the host's side opens: the client asks for the profile and syncs one back
        BuzzScreenHost.setLockScreenAppSignature(LockScreenClient.SIGNATURE);
        BuzzScreenHost.requestActivation(new BuzzScreenHost.OnRequestActivateResponseListener() {
            @Override public void onActivated() { heard.add("activated"); }
            @Override public void onAlreadyActivated() { }
            @Override public void onError(BuzzScreenHost.RequestActivationError error) { }
        });
        settle(300);
        assertTrue(ComponentManager.isEnabled(app.getPackageManager(), app.getPackageName()));
        assertEquals(uid, client.ask(2000, new Bundle()).getBundle("KEY_USER_PROFILE").getString("KEY_USER_ID"));
        Bundle profile = new Bundle();
        profile.putString("KEY_USER_GENDER", UserProfile.USER_GENDER_MALE);
        Bundle event = new Bundle();
        event.putBundle("KEY_USER_PROFILE", profile);
        client.post("EVENT_SYNC_USER_PROFILE", event);
        assertEquals(UserProfile.USER_GENDER_MALE, BuzzScreenHost.getUserProfile().getGender());
        // logout clears the profile and tells the client to clear its data
        MyProfile.getInstance().logout();
        afterLogout();
        settle(300);
        assertEquals("", BuzzScreenHost.getUserProfile().getUserId());
        assertTrue(client.event("EVENT_DEACTIVATE_CLIENT").getBoolean("KEY_CLEAR_DATA"));
        // without the client, the setting opens its store page
        client.uninstall(app);
        clickRow(s, "setting.home.buzzvill");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + client.pkg, store.getDataString());
    }
}
