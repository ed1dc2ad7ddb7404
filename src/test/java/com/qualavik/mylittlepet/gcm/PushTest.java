/*
 * Hands push payloads to the app's messaging service and checks what follows: notifications and
 * their text, channel and tap target, the on-screen notice, PushNotiManager.badgeCount, the
 * filters that drop pushes, and the token upload. Each test starts the app with firstRun and then,
 * when the test needs notifications rather than the on-screen notice, pauses and stops the room.
 * push() builds the intent, runs the service once, reads the notice after 5 ms and before it
 * fades, then lets the app run on. shown() reads only the latest notification, so a test clears
 * the manager before a push whose absence it checks.
 */
package com.qualavik.mylittlepet.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.fcmhandler.MyFirebaseInstanceIDService;
import com.qualavik.mylittlepet.fcmhandler.MyFirebaseMessagingService;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import com.qualavik.mylittlepet.ui.home.OnScreenNotiView;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Pushes handed to the app's own messaging service, as Firebase hands them, and what the user then sees. */
public class PushTest extends HomeTest {
    /**
     * This is reset on each push, so null means no notice window was up.
     */
    String notice; // what the on-screen notice said as the push was handled (it fades in seconds)

    /** A push message arrives: Firebase starts the app's messaging service with its data. */
    void push(String... kv) throws Exception {
        Intent data = new Intent();
        // kv holds key/value pairs in order; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) data.putExtra(kv[i], kv[i + 1]);
        // Create, one startCommand, then destroy: a single delivery, as the system does for one
        // message.
        Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); // handled a millisecond later
        notice = null;
        // With several notice windows the last one found wins; with none, notice stays null.
        for (View w : windows()) if (w instanceof OnScreenNotiView) notice = ((TextView) w.findViewById(R.id.text_message)).getText().toString();
        // The condition is never true, so this just runs the app for a fixed 0.2 before the next
        // step.
        runUntil(() -> false, 0.2);
    }

    List<Notification> notifications() {
        return shadowOf(notes()).getAllNotifications();
    }

    static String text(Notification n) {
        // A missing text becomes the string "null", not null, so assertEquals on text still
        // compares strings.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPushIsANotificationThatOpensItsScreen() throws Exception {
        room = firstRun("Mocha");
        // Stopped, the app posts a notification instead of showing the on-screen notice.
        room.pause().stop(); // the user is elsewhere
        push("type", "HA", "petId", "1002", "nickname", "Tom", "pid", "p1",
                "message", "[[FRIEND_UID]] thinks [[MEMBER_UID]] would love a [[PET_ID]]!");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(application.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("Tom thinks Mocha's parent would love a Kitten!", text(n));
        assertEquals(1, PushNotiManager.badgeCount);
        notes().cancelAll();
        push("type", "HA", "petId", "1002", "nickname", "Tom"); // one without a message is still shown
        assertEquals(1, notifications().size());
        // cancelAll clears the notifications but not badgeCount, which goes from 1 to 2.
        assertEquals(2, PushNotiManager.badgeCount);

        // n is still the first notification, so its saved intent carries petId 1002.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent(); // the user taps it: the app opens the pet's page
        shadowOf(application).clearNextStartedActivities();
        room.newIntent(tap).restart().resume();
        // The detail screen starts asynchronously after the room resumes, so the test waits up to
        // 3000 for it.
        assertTrue(settleUntil(() -> shadowOf(application).peekNextStartedActivity() != null, 3000));
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(PetDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1002", opened.getStringExtra("petId"));
    }

    /** What the notification slot shows: pushes without a level share one, the latest shown. */
    String shown() {
        List<Notification> all = notifications();
        // An empty list gives null, which the filter checks below assert.
        return all.isEmpty() ? null : text(all.get(all.size() - 1));
    }

    @Test
    public void theFiltersLetThroughOnlyWhatIsForMeAndDueNow() throws Exception {
        room = firstRun("Mocha");
        room.pause().stop();
        String me = MyProfile.getInstance().getMemberUid();
        push("type", "NT", "pid", "p7", "message", "once");
        assertEquals("once", shown());
        notes().cancelAll();
        // Repeating pid p7 is dropped, as is memberUid 999999 and receiver 999998, each not this
        // member, so nothing is shown after cancelAll.
        push("type", "NT", "pid", "p7", "message", "once"); // the same push again
        push("type", "NT", "memberUid", "999999", "message", "for another member");
        push("type", "NT", "receiver", "999998", "message", "for other receivers");
        assertNull(shown());

        PrefUtil.setConfigString(application, "setting.noti.use_status_noti", "0"); // the settings turn kinds off
        PrefUtil.setConfigString(application, "setting.noti.petcafe.comment", "0");
        push("type", "NT", "message", "a notice");
        push("type", "CR", "message", "a comment");
        assertNull(shown());
        // Only the status setting is switched back on; the café comment setting stays off.
        PrefUtil.setConfigString(application, "setting.noti.use_status_noti", "1");

        // The block is made on the server only, so the FA push is dropped only after the HR push's
        // refresh brings the block list.
        post("SetBlockUser", "memberUid=" + me + "&targetUid=300001"); // blocked elsewhere; a refresh push brings the list
        push("type", "HR", "message", "your hearts were refreshed");
        assertTrue(settleUntil(() -> MyProfile.getBlockUser().isBlockedUser("300001"), 3000));
        push("type", "FA", "friendUid", "300001", "message", "from a blocked friend");
        assertEquals("your hearts were refreshed", shown());

        // localTime is formatted in the default zone, 3600000 ms (one hour) ahead. The push is
        // held back and an alarm with cmd "push" is booked instead, so the HR text stays the
        // latest shown.
        String later = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(System.currentTimeMillis() + 3600000L));
        push("type", "NT", "localTime", later, "message", "in an hour");
        assertEquals("your hearts were refreshed", shown());
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm due = null;
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if ("push".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("cmd"))) due = a;
        shadowOf(alarms).fireAlarm(due);
        runUntil(() -> false, 0.3);
        assertEquals("in an hour", shown());
    }

    @Test
    public void aNewTokenReachesTheServerAndNoticesShowOnTheScreenOrQuietly() throws Exception {
        room = firstRun("Mocha"); // the app is open: it sends a new token at once
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1).destroy();
        assertTrue(settleUntil(() -> MyProfile.getProfile().getTokenNo() != 0, 3000));
        // tokenNo is the device token's hashCode; the server's user data must carry the same
        // number.
        int tokenNo = AppInfo.getInstance().getDeviceToken().hashCode();
        assertEquals(tokenNo, MyProfile.getProfile().getTokenNo());
        String member = post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid());
        assertTrue(member, member.contains("\"tokenNo\":" + tokenNo));

        // The room is still in the foreground, so the text shows as the on-screen notice.
        push("type", "MR", "message", "Your friend decorated the room!"); // a notice over whatever is on the screen
        assertEquals("Your friend decorated the room!", notice);

        room.pause().stop(); // away: from the third unread on, the notifications come quietly, still on their channel
        for (String level : new String[]{"1", "2", "3", "4"}) push("type", "NT", "level", level, "message", "notice " + level);
        // One badge count per push: 4 for levels 1 to 4.
        assertEquals(4, PushNotiManager.badgeCount);
        int notices = 0;
        for (Notification n : notifications())
            if (text(n).startsWith("notice ")) {
                assertEquals(application.getString(R.string.default_notification_channel_id), n.getChannelId());
                notices++;
            }
        assertEquals(4, notices);
    }

    NotificationManager notes() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
