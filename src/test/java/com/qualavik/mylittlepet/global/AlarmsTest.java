package com.qualavik.mylittlepet.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.ExclamationDecoView;
import com.qualavik.mylittlepet.pet.HeartDecoView;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

/** The alarms the app sets, fired as the system fires them, each reaching HelloPetAlarmReceiver or PetService. */
public class AlarmsTest extends HomeTest {
    AlarmManager alarms() {
        return (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    /** The pending alarm of that request code, or null. */
    ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == requestCode) return a;
        return null;
    }

    static Intent intent(ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent();
    }

    /** The system fires the alarm: its broadcast reaches the receiver. */
    void fire(int requestCode) throws Exception {
        ScheduledAlarm a = alarm(requestCode);
        assertNotNull("alarm " + requestCode, a);
        shadowOf(alarms()).fireAlarm(a);
        runUntil(() -> false, 0.3);
    }

    @Test
    public void everyAlarmIsExplicitAndItsRequestCodeCarriesItsCommand() throws Exception {
        home("Mocha");
        Map<Integer, String> expected = new HashMap<>();
        expected.put(11, "street");
        expected.put(12, "recoverApp");
        expected.put(13, "dailyReport");
        expected.put(14, "newCheck");
        expected.put(15, "dailyData");
        expected.put(17, "chance");
        expected.put(19, "check!");
        expected.put(21, "interactive");
        expected.put(31, "zero");
        expected.put(32, "roadPush");
        for (Map.Entry<Integer, String> e : expected.entrySet()) {
            ScheduledAlarm a = alarm(e.getKey());
            assertNotNull(e.getValue(), a);
            Intent i = intent(a);
            assertEquals(e.getValue(), i.getStringExtra("cmd"));
            assertTrue(e.getValue(), application.getPackageName().equals(i.getPackage()) || i.getComponent() != null);
            assertTrue(e.getValue(), a.triggerAtTime > System.currentTimeMillis());
        }
        // recovery and news, fired, book their next time; the daily report stays a day after the last one
        for (int code : new int[]{12, 14}) {
            long before = alarm(code).triggerAtTime;
            Thread.sleep(5);
            fire(code);
            assertTrue(expected.get(code), runUntil(() -> alarm(code) != null, 2));
            assertTrue(expected.get(code), alarm(code).triggerAtTime > before);
        }
        fire(13);
        long reported = PrefUtil.getConfigLong(application, "LastDailyReportTime", 0);
        assertEquals(AppConfig.convertServerToDeviceTime(reported + 86400000L + 60000L), alarm(13).triggerAtTime, 5000); // a server time
    }

    @Test
    public void theDayDataAndExclamationSchedules() throws Exception {
        home("Mocha");
        // the day's data came with the first run; the next is asked for between 00:01 and 05:01 tomorrow
        assertTrue(DailyNewsMngr.getInstance().hasNewsInfo());
        long tomorrow = (AppConfig.getCurrentServerTime() / 86400000L + 1) * 86400000L; // the zone is UTC here
        long nextData = DailyNewsMngr.getInstance().getNextDailyDataTime();
        assertTrue(nextData >= tomorrow + 60000L && nextData <= tomorrow + 5 * 3600000L + 60000L);
        // (server time here runs with the looper, the device's with the JVM: they drift apart by the minutes idled since)
        assertEquals(AppConfig.convertServerToDeviceTime(nextData), alarm(15).triggerAtTime, 600000);
        // the shortest exclamation interval is half a day ("play with me")
        assertEquals(System.currentTimeMillis() + 43200000L, alarm(19).triggerAtTime, 120000);
    }

    @Test
    public void theCookieChanceBeginsOnItsInfosDateAndItsStartNoticeShows() throws Exception {
        home("Mocha");
        // the first run's day data gave the chance's begin date, today: the cookie chance is on
        assertEquals(ChanceManager.ChanceType.CookieChance, ChanceManager.getInstance().getCurrentChanceType());
        Intent startNotice = new Intent(intent(alarm(17))).putExtra("eventType", ChanceManager.ChanceEventType.CookieChanceStartNoti.ordinal());
        application.sendBroadcast(startNotice); // its start notice's alarm
        runUntil(() -> false, 0.3);
        NotificationManager notes = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        BooleanSupplier noticed = () -> shadowOf(notes).getAllNotifications().stream()
                .anyMatch(n -> "A cookie chance has started!".equals(String.valueOf(shadowOf(n).getContentText())));
        assertTrue(noticed.getAsBoolean());

        notes.cancelAll();
        long tomorrow = MyProfile.getProfile().getCookieChanceBeginDate() + 86400000L; // a begin date to come
        command("chance", "time", "" + tomorrow);
        application.sendBroadcast(startNotice);
        runUntil(() -> false, 0.3);
        assertFalse(noticed.getAsBoolean());
        // before it, the cookie chances' round starts two days after the registration day's midnight
        long regDay = MyProfile.getProfile().getRegDate() / 86400000L * 86400000L;
        assertEquals(ChanceManager.ChanceEventType.StartCookieChance, ChanceManager.getInstance().getScheduledType());
        assertEquals(AppConfig.convertServerToDeviceTime(regDay + 2 * 86400000L), alarm(17).triggerAtTime, 600000);
    }

    @Test
    public void aStreetPetVisitsTheHomeScreen() throws Exception {
        home("Mocha");
        fire(11); // a pet that is not mine wanders onto the home screen for a while
        assertTrue(runUntil(() -> homePets().size() == 2, 5));
        PetControl visitor = homePets().get(1);
        assertNotEquals("1001", visitor.getObjId()); // one of the others of the raw data
        assertEquals(application.getString(R.string.message_ui_street_pet_name), visitor.getUserPetInfo().getName());
        assertTrue(alarm(11).triggerAtTime > System.currentTimeMillis() + 3600000L); // the next one tomorrow evening
    }

    @Test
    public void aLockScreenHeartIsSyncedAgainByAlarmAfterMaintenance() throws Exception {
        home("Mocha");
        // today's small gift is already received, so no gift balloon (a one-in-ten roll) takes the heart's place
        java.lang.reflect.Field gift = com.qualavik.mylittlepet.data.profile.MPProfile.class.getDeclaredField("lastSmallGiftDate");
        gift.setAccessible(true);
        gift.setLong(MyProfile.getProfile(), AppConfig.getCurrentServerTime());
        command("maintenance", "1");
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runUntil(() -> homePets().isEmpty(), 3);
        shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        shadowOf(power).setIsInteractive(true);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // the lock screen: the pet brings a heart
        assertTrue(runUntil(() -> heart() != null, 5));
        ((ViewGroup) heart()).getChildAt(0).performClick();
        assertEquals(1, HeartManager.getInstance().getPendingHeartCount());
        assertTrue(runUntil(() -> alarm(16) != null, 10)); // SetHeart refused under maintenance: retried by alarm
        assertEquals("syncHeart", intent(alarm(16)).getStringExtra("cmd"));

        command("maintenance", "0");
        fire(16);
        assertTrue(settleUntil(() -> HeartManager.getInstance().getPendingHeartCount() == 0, 5000));
        assertEquals(1, MyProfile.getProfile().getHeart());
        String member = post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid());
        assertTrue(member, member.contains("\"heart\":1,"));
    }

    static View heart() {
        return windowOf(HeartDecoView.class);
    }


    /** The system fires the alarm at its time: the framework's clock (Time.setToNow) reaches it first. */
    void fireAtItsTime(int requestCode) throws Exception {
        long at = alarm(requestCode).triggerAtTime;
        if (at > ShadowSystem.currentTimeMillis()) SystemClock.setCurrentTimeMillis(at);
        fire(requestCode);
    }

    /** A zone where it is now ten in the morning, so the day's evening is ahead. */
    static TimeZone morningZone() {
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        int offset = Math.floorMod(10 - utcHour, 24);
        return TimeZone.getTimeZone(String.format("Etc/GMT%+d", -(offset > 12 ? offset - 24 : offset))); // Etc/GMT-4 is 4 hours east
    }

    @Test
    public void anExclamationDueInTheMorningShowsAtSixAndOpensItsPopup() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(morningZone());
        try {
            home("Mocha");
            command("callCondExclamation", "play"); // the "play with me" exclamation comes due
            ScheduledAlarm show = alarm(20);
            assertEquals("show!", intent(show).getStringExtra("cmd"));
            Time at = new Time();
            at.set(show.triggerAtTime);
            assertEquals(18, at.hour);
            fireAtItsTime(20);
            assertTrue(runUntil(() -> windowOf(ExclamationDecoView.class) != null, 3));
            ((ViewGroup) windowOf(ExclamationDecoView.class)).getChildAt(0).performClick();
            runUntil(() -> false, 0.3);
            assertEquals("My room", ((TextView) topWindow().findViewById(R.id.btn_ok)).getText().toString());
            shadowOf(application).clearNextStartedActivities();
            topWindow().findViewById(R.id.btn_ok).performClick();
            assertEquals("myroom", shadowOf(application).getNextStartedActivity().getStringExtra("menu"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    static View windowOf(Class<?> type) {
        for (View w : windows()) if (type.isInstance(w)) return w;
        return null;
    }

    @Test
    public void theNextMorningThePetAsksToPlayAndTheRoadPushNotifies() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(morningZone());
        try {
            home("Mocha");
            SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 86400000L); // a day later, in the morning
            fire(21);
            assertTrue(runUntil(() -> windowOf(ExclamationDecoView.class) != null, 3));
            ((ViewGroup) windowOf(ExclamationDecoView.class)).getChildAt(0).performClick();
            runUntil(() -> false, 0.3);
            String asked = screenText();
            assertTrue(asked, asked.contains("Let's play together!") || asked.contains("I missed you!"));

            fire(32);
            NotificationManager notes = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification road = null;
            for (Notification n : shadowOf(notes).getAllNotifications())
                if (n.getChannelId().equals(application.getString(R.string.default_notification_channel_id))) road = n;
            assertNotNull(road);
            assertTrue(shadowOf(road).getContentText().toString().length() > 0);
            Intent open = shadowOf(road.contentIntent).getSavedIntent();
            assertEquals("masterroad", open.getStringExtra("menu"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
