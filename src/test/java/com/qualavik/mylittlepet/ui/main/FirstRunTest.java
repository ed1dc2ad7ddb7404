/*
 * Drives the app's first start end to end against the local GameServer. AppTest's firstRun walks
 * the tutorial, the pet choice, the naming and the room's download. The tests then check the named
 * pet both in the room and in the server's member record, check that a second launch skips
 * registration, and check that a blank name is refused.
 */
package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): the game server stand-in, then the launcher as a user meets it, with a screenshot of
 * each screen in target/screens.
 */
public class FirstRunTest extends AppTest {
    @Test
    public void firstRunReachesTheRoomWithTheNamedPet() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        assertEquals("Biscuit", onlyPet(main.get()).getUserPetInfo().getName());
        // The pet's name is checked a second time on the server side: the member record fetched
        // for the profile's uid must hold the name as a raw JSON fragment.
        String member = post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid());
        assertTrue(member, member.contains("\"name\":\"Biscuit\""));
    }

    @Test
    public void secondStartGoesStraightToTheRoom() throws Exception {
        firstRun("Biscuit").pause().stop().destroy();
        // Clears the activities the first run started, so that the loop below sees only what the
        // new MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settleUntil(() -> !pets(main.get()).isEmpty(), 5000);
        screenshot(main.get(), "second_start");
        // Drains every activity this MainActivity started; none of them may be the registration
        // screen.
        for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null; )
            assertNotEquals(StartPetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Biscuit", onlyPet(main.get()).getUserPetInfo().getName());
    }

    @Test
    public void registeringWithAnEmptyNameIsRefused() throws Exception {
        // Stops at the name popup, before any registration is done.
        StartPetActivity start = openRegisterPopup(Robolectric.buildActivity(MainActivity.class).setup());
        ((EditText) start.findViewById(R.id.edit_input)).setText("  ");
        start.findViewById(R.id.btn_ok).performClick();
        settle(1000);
        TextView status = start.findViewById(R.id.text_status);
        assertEquals(start.getString(R.string.popup_ui_input_pet_name), status.getText().toString());
        // A null memberUid shows that the blank name never led to a registered member.
        assertNull(MyProfile.getInstance().getMemberUid());
    }
}
