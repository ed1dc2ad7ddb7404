/*
 * Tests PetService as HomeTest's home() leaves it running on the home screen. It covers the home
 * pet's gestures (tap, double tap, a long press dragged onto the dock) and the quick menu in the
 * foreground notification. It also covers blocked apps and the intents for alpha, scale, fence
 * mode, hiding and exclamations, and the cases where the service refuses to run. Intents the app
 * starts are not delivered by themselves: each step hands them over with deliverStartedService, or
 * sends its own intent with startCommand, before checking the service's fields or windows.
 * PetBalloon's wrapping time range is checked alongside.
 */
package com.qualavik.mylittlepet.ui.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.ObjImageView;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** PetService: the room's pets on the home screen, their gestures, the quick menu and the service's intents. */
public class PetServiceTest extends HomeTest {
    @Test
    public void homePetOpensItsMenuTheRoomAndGoesBackWhenDocked() throws Exception {
        PetService s = home("Mocha");
        PetControl pet = homePet();
        assertEquals("Mocha", pet.getUserPetInfo().getName());

        // The first tap shows a guide window; closing it opens the pet's menu.
        tap(pet); // first a guide, then the pet's menu
        assertTrue(runUntil(() -> topWindow().findViewById(R.id.btn_close) != null, 5));
        topWindow().findViewById(R.id.btn_close).performClick();
        assertTrue(runUntil(() -> s.petMenuLayout != null, 5));
        screenshot(s.petMenuLayout, "home_pet_menu");
        // Clearing earlier activities makes the next peek find only the one the menu button
        // starts.
        shadowOf(application).clearNextStartedActivities();
        s.petMenuLayout.findViewById(R.id.btn_main_menu).performClick();
        assertTrue(runUntil(() -> shadowOf(application).peekNextStartedActivity() != null, 5));
        assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // The menu closes once it has started MainActivity.
        assertNull(s.petMenuLayout);

        tap(pet);
        tap(pet); // a double tap: its guide, then the room, the home pets hidden meanwhile
        assertTrue(runUntil(() -> topWindow().findViewById(R.id.btn_close) != null, 5));
        topWindow().findViewById(R.id.btn_close).performClick();
        assertTrue(runUntil(() -> shadowOf(application).peekNextStartedActivity() != null, 5));
        assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // While the room is open the pet leaves the overlay windows.
        assertFalse(windows().contains(pet));
        assertTrue(runUntil(() -> !s.petControls.isEmpty(), 10)); // back after a while on the home screen

        PetControl again = homePet();
        // A down with no up is held, which the service takes as a long press.
        touch(again, MotionEvent.ACTION_DOWN, 25, 25); // a long press starts the drag and shows the docks
        assertTrue(runUntil(() -> s.dockView != null, 5));
        touch(again, MotionEvent.ACTION_MOVE, 160, 465);
        // Dropping at (160, 465) lands on the bottom dock.
        touch(again, MotionEvent.ACTION_UP, 160, 465); // dropped on the bottom dock: back to the room
        runUntil(() -> false, 1);
        assertTrue(s.petControls.isEmpty());
        assertFalse(windows().contains(again));
        // The pet is no longer marked at home in my profile, so it stays in the room.
        assertFalse(MyProfile.getPets().isPetAtHome(again.getUserPetInfo().getObjId()));

        // "22-3" wraps past midnight: hours 23 and 1 are inside, and 12 is outside.
        PetBalloon night = new PetBalloon(new JSONObject("{\"balloon\":\"hi\",\"balloonTimes\":\"22-3\"}")); // a balloon past midnight
        assertTrue(night.canApplyTimeRanges(23));
        assertTrue(night.canApplyTimeRanges(1));
        assertFalse(night.canApplyTimeRanges(12));
    }

    @Test
    public void quickMenuBlocksTouchHidesThePetsAndExits() throws Exception {
        PetService s = home("Mocha");
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(s.getString(R.string.quickmenu_notification_channel_id), n.getChannelId());
        // The notification's remote view is inflated into real views so its buttons can be
        // clicked; each click starts a service intent for the next line to deliver.
        View quickMenu = n.contentView.apply(application, new FrameLayout(application));

        quickMenu.findViewById(R.id.btn_block_touch).performClick();
        deliverStartedService();
        assertTrue(homePet().getBlockTouch());

        quickMenu.findViewById(R.id.btn_hide_pet).performClick();
        deliverStartedService();
        assertTrue(s.petControls.isEmpty());

        shadowOf(application).clearNextStartedActivities();
        quickMenu.findViewById(R.id.btn_exit).performClick();
        deliverStartedService();
        Intent exit = shadowOf(application).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("exitApp", false));
        // Once exited, the service is not started again.
        PetService.startService(application, null); // refused from now on
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void petsHideInBlockedAppsAndFollowTheServiceIntents() throws Exception {
        PetService s = home("Mocha");
        // The settings app hides the pets without being on the block list.
        inFront("com.android.settings"); // always blocked
        assertTrue(runUntil(() -> s.petControls.isEmpty(), 5));
        inFront(LAUNCHER);
        assertTrue(runUntil(() -> !s.petControls.isEmpty(), 5));

        // The block list is read from preferences, and the update action makes the running service
        // read it again.
        PrefUtil.setConfigString(application, "setting.home.block_apps", "com.example.game"); // as the settings screen saves it
        PetService.startService(application, PetService.ACTION_UDPATE_BLOCKED);
        deliverStartedService();
        inFront("com.example.game");
        assertTrue(runUntil(() -> s.petControls.isEmpty(), 5));
        inFront(LAUNCHER);
        assertTrue(runUntil(() -> !s.petControls.isEmpty(), 5));

        // These intents are sent directly with start ids 3 and 4, and the service stores both
        // values in preferences.
        service.withIntent(new Intent(application, PetService.class).setAction(PetService.ACTION_PET_ALPHA).putExtra("alpha", 0.5f)).startCommand(0, 3);
        service.withIntent(new Intent(application, PetService.class).setAction(PetService.ACTION_PET_SCALE).putExtra("scale", 0.8f)).startCommand(0, 4);
        assertEquals(0.5f, PrefUtil.getConfigFloat(application, "setting.home.pet.alpha", 1f), 0);
        assertEquals(0.8f, PrefUtil.getConfigFloat(application, "setting.home.pet.scale", 1f), 0);
        PetControl pet = homePet();
        // The alpha is checked on the pet's separate image window, found by the image helper.
        assertTrue(runUntil(() -> image(pet).getAlpha() == 0.5f, 3)); // drawn at half opacity from the next frame

        PrefUtil.setConfigString(application, "setting.home.use.fence", "0");
        PetService.startService(application, PetService.ACTION_FENCE_MODE);
        deliverStartedService();
        // A fence setting of "0" turns fence mode off.
        assertFalse(s.fenceMode);

        PetService.startService(application, PetService.ACTION_TRY_TO_HIDE);
        deliverStartedService();
        // Hiding is brief: the pets are gone at once and come back within five seconds.
        assertTrue(s.petControls.isEmpty());
        assertTrue(runUntil(() -> !s.petControls.isEmpty(), 5));

        ExclamationData cookies = new ExclamationData(ExclamationData.ExclamationType.CookieCharge, 86400000L, 0);
        service.withIntent(new Intent(application, PetService.class).setAction(PetService.ACTION_SHOW_EXCLAMATION).putExtra("data", cookies)).startCommand(0, 5);
        runUntil(() -> false, 1);
        screenshot(topWindow(), "exclamation_popup");
        // A cookie charge exclamation opens a popup whose OK button leads to the cookie store.
        assertEquals("Cookie store", ((TextView) topWindow().findViewById(R.id.btn_ok)).getText().toString());
    }

    @Test
    public void serviceRefusesWithoutOverlayPermissionAccountOrAfterExit() throws Exception {
        PetService s = home("Mocha");
        service.destroy();
        // Without overlay permission, a fresh service is not marked as running and shows no pets.
        ShadowSettings.setCanDrawOverlays(false);
        service = Robolectric.buildService(PetService.class).create();
        assertFalse(PetService.isServiceRunning());
        assertTrue(service.get().petControls.isEmpty());
        service.destroy();

        ShadowSettings.setCanDrawOverlays(true);
        // After logging out, the service also stays down.
        MyProfile.getInstance().logout();
        service = Robolectric.buildService(PetService.class).create();
        assertFalse(PetService.isServiceRunning());
        service.destroy();

        PrefUtil.setBoolValue(application, "isExit", true);
        shadowOf(application).clearStartedServices();
        PetService.startService(application, null);
        assertNull(shadowOf(application).getNextStartedService());
        // Clearing the field lets HomeTest's teardown skip destroying a service that is already
        // gone.
        service = null;
    }

    /** The pet's picture: in desktop mode it is drawn in a window of its own. */
    static View image(PetControl pet) {
        // The first window whose first child is an ObjImageView is taken; if there is none, the
        // assertion fails.
        for (View w : windows())
            if (w instanceof ViewGroup && ((ViewGroup) w).getChildCount() > 0 && ((ViewGroup) w).getChildAt(0) instanceof ObjImageView)
                return ((ViewGroup) w).getChildAt(0);
        throw new AssertionError("no image");
    }
}
