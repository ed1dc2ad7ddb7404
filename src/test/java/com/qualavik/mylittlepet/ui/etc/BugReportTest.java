/*
 * Drives the bug report screen through its own widgets and reads what the test server received.
 * send fills the report text and email, presses send, waits for the server's report list to grow
 * and returns the newest report as a map of fields. Both tests tick the agreement box before
 * calling it. The first test reaches the screen from the settings list and also checks the popup
 * shown when the box is unticked. The second builds the screen directly after setting config
 * values, accessibility and usage-access state, then compares the whole env string.
 */
package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The bug report (BugReportActivity), opened from the settings. */
public class BugReportTest extends EtcTest {
    /** Sends the report as a user does; what the stand-in received. */
    static Map<String, String> send(BugReportActivity b, String text) throws Exception {
        // The count before the click marks where this report will land, so earlier reports from
        // the same server are skipped.
        int before = server.reports.size();
        ((EditText) b.findViewById(R.id.edit_bug_report)).setText(text);
        ((EditText) b.findViewById(R.id.et_email)).setText("ann@example.com");
        b.findViewById(R.id.btn_send).performClick();
        // Waits up to 3000 ms for a new report; if none arrives the assertion fails rather than
        // reading a wrong index.
        assertTrue(settleUntil(() -> server.reports.size() > before, 3000));
        // Lets the app show its reply popup, which the first test reads right after send returns.
        settle(300);
        // Index before is the first report added by this click, even if more arrived during the
        // wait.
        return server.reports.get(before);
    }

    @Test
    public void aReportWithItsEnvironmentReachesTheStandIn() throws Exception {
        SettingActivity s = openSettings(firstRun("Biscuit")).get();
        // Switched off before the report is opened, so the env string below reflects a changed
        // setting.
        row(s, "setting.home.show_noti_control").findViewById(R.id.check_value).performClick(); // off
        clickRow(s, "setting.app.report.bug");
        BugReportActivity b = follow(s, BugReportActivity.class);
        screenshot(b, "bug_report");
        assertTrue(((TextView) b.findViewById(R.id.tv_privacy)).getText().toString().startsWith("About the information sent"));
        // Pressing send with the agreement unticked must bring up the need-check popup instead.
        b.findViewById(R.id.btn_send).performClick();
        assertEquals(b.getString(R.string.bug_report_ui_need_check), popupText(b));
        press(b, R.id.btn_ok);
        b.findViewById(R.id.check_agree).performClick();
        Map<String, String> report = send(b, "The pet froze on the home screen.");
        assertEquals("The pet froze on the home screen.", report.get("text"));
        assertEquals("ann@example.com", report.get("email"));
        assertEquals("35", report.get("osVersion"));
        // Only the first three places are checked here; the env string is passed as the message so
        // a failure shows it whole.
        assertTrue(report.get("env"), report.get("env").startsWith("0|1|1|"));
        assertEquals(b.getString(R.string.bug_report_alert_reported), popupText(b));
        press(b, R.id.btn_ok);
        // Dismissing the "reported" popup closes the screen.
        assertTrue(b.isFinishing());
    }

    /** Eleven flags in their places: the settings from the config store, then accessibility and usage access. */
    @Test
    public void theEnvironmentFlagsStandInTheirPlaces() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] off = {"setting.home.show_noti_control", "setting.home.visible_pet", "setting.home.use.fence", "setting.noti.pet_sound"};
        // Config values are strings "0" or "1"; four places get "0" and two get "1" below.
        for (String key : off) PrefUtil.setConfigString(app, key, "0");
        PrefUtil.setConfigString(app, "setting.home.noti_always", "1");
        PrefUtil.setConfigString(app, "setting.noti.absent_noti", "1");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The app's service is listed after another app's, separated by a colon, so the app must
        // find its own entry among others.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Reader:" + app.getPackageName() + "/.ui.home.PetAccessibilityService");
        // Usage access is set to ignored for this package, so that flag must read as off.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Built without the settings screen: the flags come from the stores set above, not from
        // how the screen was reached.
        BugReportActivity b = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        b.findViewById(R.id.check_agree).performClick();
        // Eleven places; going by the method comment, the last two are accessibility (1, enabled
        // with the app's service listed) and usage access (0, ignored).
        assertEquals("0|1|0|1|0|1|1|1|0|1|0", send(b, "Flags").get("env"));
    }
}
