/*
 * Checks that the daily usage log is sent on the first run, refused during maintenance and kept as
 * a pending retry, then sent once the network-change broadcast comes. It also checks that a heart
 * reward asked for by game data stays pending while refused, and clears only when asked for again
 * after maintenance ends. Both tests share the "maintenance" command, so each turns it back to
 * "0".
 */
package com.qualavik.mylittlepet.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

/** The daily service log (ServiceLogManager → ServiceLog) and the heart reward check (GameDataManager → ProcHeartReward). */
public class ServiceLogTest extends HomeTest {
    /**
     * -1 when the value was never written, so an unwritten count can't pass for 0.
     */
    int pendingLogs() {
        return PrefUtil.getIntValue(application, "SLRetryRemainCount", -1);
    }

    @Test
    public void theDailyLogIsSentOnceADayAndRetriedWhenTheNetworkReturns() throws Exception {
        home("Mocha");
        assertEquals(0, pendingLogs()); // today's went out with the first run
        long reported = PrefUtil.getConfigLong(application, "LastDAUReportDate", 0);
        assertTrue(reported > 0);

        command("maintenance", "1");
        // 86,400,000 ms is one day, so the next report falls on a new date.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 86400000L); // the next day the pets come back out
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // Turning the screen off and then on is what makes the app run its daily check on the new
        // day.
        shadowOf(power).setIsInteractive(false);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runUntil(() -> homePets().isEmpty(), 3);
        shadowOf(power).setIsInteractive(true);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The count reads 99 after the refusal, against 0 once the log has gone out.
        assertTrue(settleUntil(() -> pendingLogs() == 99, 5000)); // refused: kept for a retry
        // The report date moves on even though the send was refused.
        assertTrue(PrefUtil.getConfigLong(application, "LastDAUReportDate", 0) > reported);

        command("maintenance", "0");
        application.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)); // back online: retried at once
        assertTrue(runUntil(() -> pendingLogs() == 0, 5));
    }

    @Test
    public void aHeartRewardTheGameDataAsksForIsProcessedOnce() throws Exception {
        home("Mocha");
        GameDataManager games = GameDataManager.getInstance();
        command("maintenance", "1");
        games.updateData(new JSONObject("{\"procHeartReward\":\"Y\"}"));
        // The condition is never true, so this runs the full period to show that no resend happens
        // on its own.
        runUntil(() -> false, 15);
        assertTrue(games.procHeartReward); // refused, and not resent by itself
        command("maintenance", "0");
        // Asked again with maintenance off, the reward is processed and the flag clears.
        games.updateData(new JSONObject("{\"procHeartReward\":\"Y\"}"));
        assertTrue(settleUntil(() -> !games.procHeartReward, 3000));
    }
}
