/*
 * Sends Android system broadcasts through the test application to the receivers the app registers,
 * after home() has put the pets on screen. Each test then polls with runUntil or settleUntil for
 * what follows: pets hidden or shown, speech balloon text, a stored time offset, JSONCommand
 * flags, or a started PetService. Where a receiver reads system state, the shadow's state is set
 * before the broadcast is sent. State that is changed for one test, such as the default time zone,
 * is put back afterwards.
 */
package com.qualavik.mylittlepet.ui.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import app.pattern.JSONCommand;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import com.qualavik.mylittlepet.ui.home.PetService;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.RuntimeEnvironment;

/** The receivers the app registers, each fed the system's broadcast, and what the home pets then do. */
public class ReceiversTest extends HomeTest {
    @Test
    public void screenOffHidesThePetsScreenOnWelcomesAndTheBatteryDrainShows() throws Exception {
        home("Mocha");
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // The power manager is made to agree with the screen-off broadcast.
        shadowOf(power).setIsInteractive(false);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // event 27
        assertTrue(runUntil(() -> homePets().isEmpty(), 3));

        KeyguardManager keyguard = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode stands for a locked keyguard, so the pets come back but no welcome
        // is shown until the user unlocks.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        shadowOf(power).setIsInteractive(true);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // event 17: the pets on the lock screen
        assertTrue(runUntil(() -> !homePets().isEmpty(), 3));
        assertFalse(runUntil(() -> screenText().contains("Welcome back!"), 2));
        shadowOf(keyguard).setinRestrictedInputMode(false);
        application.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); // event 24: unlocked
        assertTrue(runUntil(() -> screenText().contains("Welcome back!"), 3));
        // The welcome balloon goes away on its own within the polling window.
        assertTrue(runUntil(() -> !screenText().contains("Welcome back!"), 10));

        // The first reading of 95 sets a level above 90, so that the drop to 85 crosses it.
        application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 95));
        application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85)); // below 90 %: event 14
        assertTrue(runUntil(() -> screenText().contains("My battery is getting low!"), 3));

        int x = homePets().get(0).getObjPosition().x;
        RuntimeEnvironment.setQualifiers("+land");
        application.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)); // event 16: the pets keep their place in proportion
        // The condition never holds, so this call only lets the given span of time run.
        runUntil(() -> false, 0.5);
        // The position scales by 470 / 320, so an x of 160 becomes 235, within 2 either way.
        assertEquals(x * 470 / 320, homePets().get(0).getObjPosition().x, 2);
    }

    @Test
    public void aMissedCallIsTheBalloonOnlyWhenTheSettingIsOn() throws Exception {
        home("Mocha");
        // Both permissions are granted so the call-state broadcast reaches the receiver's logic.
        shadowOf(application).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS);
        TelephonyManager phone = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        ring(phone);
        assertTrue(runUntil(() -> homePets().isEmpty(), 3)); // the pets step aside during a call
        hangUp(phone);
        assertTrue(runUntil(() -> !homePets().isEmpty(), 3));
        assertFalse(runUntil(() -> screenText().contains("You missed a call!"), 4)); // setting.noti.absent_noti is off

        // Turning the setting on is the only change from the first call.
        PrefUtil.setConfigString(application, "setting.noti.absent_noti", "1");
        ring(phone);
        assertTrue(runUntil(() -> homePets().isEmpty(), 3));
        hangUp(phone);
        assertTrue(runUntil(() -> screenText().contains("You missed a call!"), 5));

        // the screen goes off: the pet calls out every five minutes, the missed-sound alarm reaching PetService
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // The missed-sound alarm is fired, and its PendingIntent start is delivered to PetService.
        shadowOf(alarms).fireAlarm(missedSound(alarms));
        deliverStartedService();
        // PetService has rescheduled the alarm at least 299000 ms ahead, which is five minutes
        // less one second of slack.
        assertTrue(missedSound(alarms).triggerAtTime >= System.currentTimeMillis() + 299000L);
    }

    /**
     * Finds the scheduled alarm whose saved intent has the missed-sound action, or fails. Called
     * again after firing, it finds the rescheduled alarm.
     */
    static ScheduledAlarm missedSound(AlarmManager alarms) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (PetService.ACTION_MISSED_SOUND.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        throw new AssertionError("no missed-sound alarm");
    }

    /** The phone's state changes, then the system's broadcast (the receiver reads the state when it runs). */
    void ring(TelephonyManager phone) {
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "01012345678"));
    }

    void hangUp(TelephonyManager phone) {
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Test
    public void aNewTimeZoneIsSentWithSetLocaleAndKept() throws Exception {
        home("Mocha");
        // The default zone is JVM-wide, so it is restored in finally to keep other tests from
        // inheriting it.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00")); // travelling, then back on wifi
            application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // The stored offset is in minutes: GMT+09:00 gives 9 × 60 = 540, and GMT-05:00 gives
            // -300.
            assertTrue(settleUntil(() -> "540".equals(PrefUtil.getStrValue(application, "app.locale.timeoffset", null)), 8000));
            long begin = MyProfile.getProfile().getCookieChanceBeginDate() / 1000; // the chance day begins at midnight there
            // A begin that is a whole number of days after adding 9 hours falls on local midnight
            // in GMT+09:00.
            assertEquals(0, (begin + 9 * 3600) % 86400);

            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            assertTrue(settleUntil(() -> "-300".equals(PrefUtil.getStrValue(application, "app.locale.timeoffset", null)), 5000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void externalCommandsReachTheServiceAndBootStartsIt() throws Exception {
        home("Mocha");
        command("maintenance", "1");
        assertTrue(JSONCommand.isMaintenanceAPI("any"));
        command("update", "1");
        assertTrue(JSONCommand.isNeedAppUpdate());
        command("update", "0");
        command("maintenance", "0");
        // Both flags are off again after each command is sent with 0.
        assertFalse(JSONCommand.isMaintenanceAPI("any") || JSONCommand.isNeedAppUpdate());

        // The running service is destroyed and the list of started services cleared, so the only
        // start left to see is the one caused by the boot broadcast.
        service.destroy();
        service = null;
        shadowOf(application).clearStartedServices();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runUntil(() -> false, 1);
        assertEquals(PetService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
