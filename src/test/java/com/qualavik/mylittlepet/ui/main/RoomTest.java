package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.notification.FCMMessageHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The room's jobs (issue 8), each from the room that the first run reaches. */
public class RoomTest extends AppTest {
    /** What the park's adoption does: the stand-in adopts and names the pet, the app takes the login data it answers. */
    static void adopt(String petId, String name) throws Exception {
        String uid = "memberUid=" + MyProfile.getInstance().getMemberUid();
        JSONObject body = new JSONObject(post("SyncPurchaseInfo", uid + "&type=C&petId=" + petId)).getJSONObject("body");
        JSONObject pets = body.getJSONObject("pets");
        String petUid = pets.getJSONArray("data").getJSONObject(pets.getJSONArray("data").length() - 1).getString("petUid");
        body = new JSONObject(post("SetPetName", uid + "&petUid=" + petUid + "&name=" + name)).getJSONObject("body");
        MyProfile.getInstance().setLoginData(body, false);
    }

    /** Another member, registered as another install of the app would; returns its uid. */
    static String register(String petName, String petId) throws Exception {
        return new JSONObject(post("RegisterMember", "petId=" + petId + "&name=" + petName)).getJSONObject("body").getString("memberUid");
    }

    static String me() {
        return MyProfile.getInstance().getMemberUid();
    }

    static PetControl pet(BaseUserRoomActivity room, String name) {
        for (PetControl pc : room.petControls) if (name.equals(pc.getUserPetInfo().getName())) return pc;
        throw new AssertionError("no pet " + name);
    }

    static void touch(View v, int action, Point at) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at.x - v.getLeft(), at.y - v.getTop(), 0);
        e.setLocation(at.x - v.getLeft(), at.y - v.getTop());
        v.dispatchTouchEvent(e);
    }

    /** The last shown view with this id in the activity's window (popups are added to it). */
    static View shown(Activity a, int id) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, found);
        for (int i = found.size() - 1; i >= 0; i--) if (found.get(i).isShown()) return found.get(i);
        return null;
    }

    static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    static String text(Activity a, int id) {
        return ((TextView) shown(a, id)).getText().toString();
    }

    static void click(Activity a, int id) throws Exception {
        shown(a, id).performClick();
        settle(300);
    }

    static void tap(PetControl pet) throws Exception {
        touch(pet, MotionEvent.ACTION_DOWN, pet.getObjPosition());
        touch(pet, MotionEvent.ACTION_UP, pet.getObjPosition());
        settle(500);
    }

    /** Records the names of the scenarios the pet plays from now on. */
    static List<String> played(PetControl pet) {
        List<String> names = new ArrayList<>();
        pet.setObjScenarioEvent(new ObjControl.OnObjScenarioEvent() {
            public void onObjPlayNewScenario(ObjControl control, Scenario scenario) { names.add(scenario.getName()); }
            public void onObjPlayNewAction(ObjControl control, ObjAction action) {}
            public void onObjHasNoScenario(ObjControl control, String scenarioName) {}
        });
        return names;
    }

    @Test
    public void petsPlayTheirScenariosTakeTouchesAndDragsAndOpenTheMenu() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        PetControl biscuit = onlyPet(room);
        assertEquals("start", biscuit.getCurrentScenario().getName()); // the room's "myroom" event
        adopt("1003", "Hops");
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 2, 3000);
        PetControl hops = pet(room, "Hops");
        biscuit = pet(room, "Biscuit");
        Point from = new Point(hops.getObjPosition());
        assertTrue("walks", settleUntil(() -> hops.getCurrentScenario() != null && "walk".equals(hops.getCurrentScenario().getName()) && !hops.getObjPosition().equals(from), 8000));
        screenshot(room, "room_pets");
        // a drag: hold, move, drop
        Point at = new Point(biscuit.getObjPosition()), to = new Point(at.x + 60, at.y - 80);
        touch(biscuit, MotionEvent.ACTION_DOWN, at);
        settle(700);
        touch(biscuit, MotionEvent.ACTION_MOVE, to);
        touch(biscuit, MotionEvent.ACTION_UP, to);
        settle(200);
        assertEquals(to, biscuit.getObjPosition());
        // a tap opens the pet menu
        tap(biscuit);
        assertEquals(NewMyRoomActivity.UIMode.PetMenu, room.uiMode);
        assertEquals("Biscuit", ((TextView) room.findViewById(R.id.tv_pet_name)).getText().toString());
        screenshot(room, "pet_menu");
    }

    @Test
    public void feedingOneAndAllPaysTheCookiesAndTooFewAreRefused() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        adopt("1003", "Hops"); // 100 - 40 cookies
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 2, 3000);
        assertEquals("60", text(room, R.id.btn_main_cookie));
        PetControl biscuit = pet(room, "Biscuit");
        tap(biscuit);
        List<String> played = played(biscuit);
        click(room, R.id.btn_feeding);
        settleUntil(() -> "59".equals(text(room, R.id.btn_main_cookie)), 3000);
        assertTrue(played.toString(), played.contains("react")); // the feed event's action
        assertEquals("-1", ((TextView) room.findViewById(R.id.tv_minus_n)).getText().toString());
        click(room, R.id.btn_pet_menu_close);
        click(room, R.id.btn_feed_all);
        settleUntil(() -> "57".equals(text(room, R.id.btn_main_cookie)), 3000);
        assertEquals("-2", ((TextView) room.findViewById(R.id.tv_minus_n)).getText().toString());
        screenshot(room, "fed");
        adopt("1004", "Nibbles"); // 57 - 50: 7 cookies, 3 pets
        main.pause().resume();
        settleUntil(() -> room.petControls.size() == 3, 3000);
        click(room, R.id.btn_feed_all);
        click(room, R.id.btn_feed_all);
        settleUntil(() -> "1".equals(text(room, R.id.btn_main_cookie)), 3000);
        click(room, R.id.btn_feed_all);
        assertEquals(room.getString(R.string.menu_alert_no_cookie), text(room, R.id.text_message));
        assertTrue(post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid()).contains("\"cookie\":1,"));
    }

    @Test
    public void renamingAPetAndNamingAPetAFriendGave() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        MainActivity room = main.get();
        tap(onlyPet(room));
        click(room, R.id.layer_pet_name);
        ((EditText) shown(room, R.id.edit_input)).setText("Muffin");
        click(room, R.id.btn_ok);
        settleUntil(() -> room.getString(R.string.myroom_renamed).equals(text(room, R.id.text_message)), 3000);
        assertEquals("Muffin", text(room, R.id.tv_pet_name));
        assertEquals("Muffin", onlyPet(room).getUserPetInfo().getName());
        click(room, R.id.btn_ok);
        click(room, R.id.btn_pet_menu_close);
        // a friend gives a pet; the server's push tells the app to refresh, the user opens the room
        String pal = register("Pal", "1002");
        post("SyncPurchaseInfo", "memberUid=" + pal + "&petId=1004&friendUid=" + me() + "&giftMessage=For+you");
        Map<String, String> push = new HashMap<>();
        push.put("type", "FG");
        push.put("refresh", "Y");
        push.put("friendUid", pal);
        push.put("message", "[[FRIEND_UID]] gave you a pet.");
        new FCMMessageHandler().handleFCMMessage(push);
        settleUntil(() -> MyProfile.getPets().getFriendGiftPet() != null, 3000);
        main.pause().resume();
        settleUntil(() -> shown(room, R.id.edit_input) != null, 3000);
        screenshot(room, "gift_name");
        ((EditText) shown(room, R.id.edit_input)).setText("Nibbles");
        click(room, R.id.btn_ok);
        settleUntil(() -> shown(room, R.id.view_badge) != null, 3000);
        click(room, R.id.btn_cancel); // the adoption popup: see the pet in the room
        Intent see = shadowOf(room).getNextStartedActivity();
        assertEquals("myroom", see.getStringExtra("menu"));
        main.newIntent(see);
        assertTrue(settleUntil(() -> room.petControls.size() == 2, 8000));
        assertEquals("1004", pet(room, "Nibbles").getObjId());
        assertTrue(post("GetUserData", "memberUid=" + me()).contains("\"name\":\"Nibbles\",\"point\":0,\"status\":1"));
    }
}
