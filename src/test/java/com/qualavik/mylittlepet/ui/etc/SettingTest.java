/*
 * Exercises the settings list end to end: each switch, the choice dialogs, permission-gated
 * switches, the account row, pet look, promotion codes, legal pages and deregistration. Each test
 * opens settings from a fresh first run and finds rows by their config key through row and
 * clickRow, which scroll the list first. Effects are read where the app uses them: the config
 * store, app-side getters, services started and the test server's member data. Dialog results come
 * back through popups found with top, so each step waits for its popup before pressing.
 */
package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import app.util.AppUtil;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.ExclamationMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.StartPetActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings (SettingActivity), opened from the room by MainActivity's "menu" extra. */
public class SettingTest extends EtcTest {
    @Test
    public void eachSettingTurnsOffAndOnWhereItIsRead() throws Exception {
        SettingActivity s = openSettings(firstRun("Biscuit")).get();
        screenshot(s, "setting");
        // Each entry holds a config key, an optional getter that reads the setting where the app
        // uses it, and an optional service action the click must start.
        Object[][] checks = {
                {"setting.home.show_noti_control", (BooleanSupplier) () -> PetService.isQuickMenuOn(s), "pet.action.update.notification"},
                {"setting.home.enable_touch_pet", null, "pet.action.update.notification"},
                {"setting.home.visible_pet", (BooleanSupplier) AppConfig::isHomePetVisible, "pet.action.update.notification"},
                {"setting.home.flee", null, null},
                {"setting.home.use.fence", null, "pet.action.fence.mode"},
                {"setting.home.show_exclamation", (BooleanSupplier) () -> ExclamationMngr.getInstance().isVisible(), null},
                {"setting.noti.use_status_noti", null, null},
                {"setting.noti.comment.noti", null, null},
                {"setting.noti.pet_sound", null, null},
                {"setting.sensor.use_sensor", null, "pet.action.update.sensor"},
        };
        // Cleared so nextServiceAction pops the services started by the clicks below, in order.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        for (Object[] c : checks) {
            String key = (String) c[0];
            // Two passes flip each box and flip it back, checking both directions and leaving
            // every setting as it was found.
            for (int pass = 0; pass < 2; pass++) {
                CheckBox box = row(s, key).findViewById(R.id.check_value);
                // The expected value is the opposite of the box's state before the click, so the
                // loop does not depend on the defaults.
                boolean on = !box.isChecked();
                box.performClick();
                assertEquals(key, on ? "1" : "0", config(key, "?"));
                if (c[1] != null) assertEquals(key, on, ((BooleanSupplier) c[1]).getAsBoolean());
                // The queue is read only for rows with an action, so rows without one must start
                // no service or later reads fall out of step.
                if (c[2] != null) assertEquals(key, c[2], nextServiceAction());
            }
        }
        // the battery saving list: a choice sets the frame skip rate
        clickRow(s, "setting.home.battery.rate");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The third choice (index 2) must give a frame skip rate of 0.5.
        shadowOf(list).clickOnItem(2);
        assertEquals(0.5f, AppConfig.getFrameSkipRate(), 0);
        // the balloon topics: weather off
        clickRow(s, "setting.balloon.interest");
        AlertDialog multi = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is taken as weather; unticking it and confirming must drop "w" from the stored
        // topic string.
        shadowOf(multi).clickOnItem(1);
        multi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(config("setting.balloon.interest", ""), config("setting.balloon.interest", "").contains("w"));
        // touch voice asks for the microphone; granted, it stays on
        row(s, "setting.home.touch_voice").findViewById(R.id.check_value).performClick();
        // Turning touch voice on asks for RECORD_AUDIO rather than saving straight away.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granted first, then answered with request code 26, after which the setting is saved as
        // "1".
        s.onRequestPermissionsResult(26, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("1", config("setting.home.touch_voice", "0"));
        // the away notice asks for contacts and phone state; refused, it stays off
        row(s, "setting.noti.absent_noti").findViewById(R.id.check_value).performClick();
        // The away notice asks with request code 27.
        assertEquals(27, shadowOf(s).getLastRequestedPermission().requestCode);
        s.onRequestPermissionsResult(27, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("0", config("setting.noti.absent_noti", "0"));
        // A refusal leaves both the stored value and the box off, so the UI does not show a
        // setting that was not applied.
        assertFalse(((CheckBox) row(s, "setting.noti.absent_noti").findViewById(R.id.check_value)).isChecked());
    }

    @Test
    public void profileFriendNoticePetLookCouponPagesAndDeregister() throws Exception {
        SettingActivity s = openSettings(firstRun("Biscuit")).get();
        String member = MyProfile.getInstance().getMemberUid();
        // The version row shows the same value AppUtil reports for the app.
        assertEquals(AppUtil.getAppVersion(s), ((TextView) row(s, "setting.app.version").findViewById(R.id.tv_row_value)).getText().toString());
        // nickname
        row(s, "account").findViewById(R.id.text_acccount_nickname).performClick();
        ((EditText) top(s.getWindow().getDecorView(), R.id.edit_input)).setText("Mochi");
        press(s, R.id.btn_ok);
        // The rename goes through the server, so the profile changes only after the reply.
        settleUntil(() -> "Mochi".equals(MyProfile.getProfile().getNickname(false)), 3000);
        assertEquals("Mochi", ((TextView) row(s, "account").findViewById(R.id.text_acccount_nickname)).getText().toString());
        // The server's member data must carry the new nickname too.
        assertTrue(post("GetUserData", "memberUid=" + member).contains("\"nickname\":\"Mochi\""));
        // photo: the storage permission given, a picture chosen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(s, "account").findViewById(R.id.btn_edit_profile_image).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        File picture = new File(s.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 PNG in the cache directory serves as the picked image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result carries an array of Uris under the "PSA_Result" extra.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PSA_Result", new Uri[]{Uri.fromFile(picture)}));
        // The new image counts as saved once the profile holds a URL under the server's photo
        // path; the upload gets 5000 ms.
        assertTrue(settleUntil(() -> String.valueOf(MyProfile.getProfile().getProfileImage()).startsWith(server.getBaseUrl() + "photo/"), 5000));
        // the friend notice
        CheckBox friendNoti = row(s, "setting.noti.use_friend_noti").findViewById(R.id.check_value);
        boolean was = MyProfile.getProfile().isFriendNoti();
        friendNoti.performClick();
        settleUntil(() -> MyProfile.getProfile().isFriendNoti() != was, 3000);
        // The server stores the flag as "Y" or "N", the opposite of its value before the click.
        assertTrue(post("GetUserData", "memberUid=" + member).contains("\"friendNoti\":\"" + (was ? "N" : "Y") + "\""));
        // pet size and transparency, handed to the home pets' service
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        clickRow(s, "petControl");
        ((SeekBar) top(s.getWindow().getDecorView(), R.id.seekbar_size)).setProgress(8);
        ((SeekBar) top(s.getWindow().getDecorView(), R.id.seekbar_alpha)).setProgress(3);
        press(s, R.id.btn_ok);
        // Size progress 8 must map to a scale of 1.5, saved in the config store as a float.
        assertEquals(1.5f, PrefUtil.getConfigFloat(s, "setting.home.pet.scale", 0), 0.001);
        Intent scale = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PetService.ACTION_PET_SCALE, scale.getAction());
        assertEquals(1.5f, scale.getFloatExtra("scale", 0), 0.001);
        // The alpha update is started after the scale update; progress 3 must map to 0.5.
        Intent alpha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(0.5f, alpha.getFloatExtra("alpha", 0), 0.001);
        // a promotion code the stand-in holds pays once; again, or another, is refused with its message
        int cookies = MyProfile.getProfile().getCookieCount();
        // The same valid code twice, then an unknown one: only the first pays, 50 cookies.
        String[][] coupons = {{"1234567890123456", "The promotion code gave you 50 cookies."},
                {"1234567890123456", "This promotion code has already been used."}, {"1111222233334444", "This promotion code is not valid."}};
        for (String[] coupon : coupons) {
            clickRow(s, "setting.app.coupon");
            ((EditText) top(s.getWindow().getDecorView(), R.id.edit_input)).setText(coupon[0]);
            press(s, R.id.btn_ok);
            // The answer popup appears only after the server replies.
            settleUntil(() -> top(s.getWindow().getDecorView(), R.id.text_message) != null, 3000);
            assertEquals(coupon[1], popupText(s));
            press(s, R.id.btn_ok);
        }
        // Fifty cookies in all: the repeat and the invalid code paid nothing.
        assertEquals(cookies + 50, MyProfile.getProfile().getCookieCount());
        // the agreement and privacy pages
        clickRow(s, "setting.app.agreement");
        // Legal pages open the URLs held in string resources.
        assertEquals(s.getString(R.string.etc_url_agreement), shadowOf(s).getNextStartedActivity().getDataString());
        clickRow(s, "setting.app.privacy");
        assertEquals(s.getString(R.string.etc_url_privacy), shadowOf(s).getNextStartedActivity().getDataString());
        // deregister: two confirmations, then logged out, and the next start is a first run
        clickRow(s, "setting.deregister");
        press(s, R.id.btn_ok);
        // Deregistering needs two confirmations.
        press(s, R.id.btn_ok);
        assertTrue(settleUntil(() -> !MyProfile.getInstance().hasAccount(), 3000));
        // The server no longer knows the member.
        assertTrue(post("GetUserData", "memberUid=" + member).contains("Unknown member"));
        assertTrue(s.isFinishing());
        // Deregistering clears the server settings, so they are pointed again before the restarted
        // MainActivity makes requests.
        afterLogout();
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, restart).setup();
        settleUntil(() -> shadowOf(again.get()).peekNextStartedActivityForResult() != null, 5000);
        // With no account the restarted app opens StartPetActivity for a result, as on a first
        // run.
        assertEquals(StartPetActivity.class.getName(), shadowOf(again.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The code is typed as digits and shown as XXXX-XXXX-XXXX-XXXX; a shorter one is refused before any request. */
    @Test
    public void promotionCodeIsSixteenDigitsInGroupsOfFour() throws Exception {
        SettingActivity s = openSettings(firstRun("Biscuit")).get();
        clickRow(s, "setting.app.coupon");
        EditText field = (EditText) top(s.getWindow().getDecorView(), R.id.edit_input);
        field.setText("12345");
        // Five digits group as one full block of four and a dash before the fifth.
        assertEquals("1234-5", field.getText().toString());
        field.setSelection(1);
        // "1234-5" loses its first digit to "234-5", which regroups to "2345".
        field.getText().delete(0, 1); // the first digit erased: the rest regroup, the cursor stays at the start
        assertEquals("2345", field.getText().toString());
        assertEquals(0, field.getSelectionStart());
        field.setText("1234567890123456789");
        // Nineteen digits are cut to sixteen, in four groups of four.
        assertEquals("1234-5678-9012-3456", field.getText().toString());
        field.setText("12345678");
        assertEquals("1234-5678", field.getText().toString());
        // Eight digits are too short, so the length popup shows in place of a request.
        press(s, R.id.btn_ok);
        assertEquals(s.getString(R.string.setting_alert_coupon_length), popupText(s));
        press(s, R.id.btn_ok); // the code typed comes back to finish
        // Closing that popup brings back the input with the typed code kept.
        assertEquals("1234-5678", ((EditText) top(s.getWindow().getDecorView(), R.id.edit_input)).getText().toString());
    }
}
