package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.PetControl;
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
        touch(biscuit, MotionEvent.ACTION_DOWN, biscuit.getObjPosition());
        touch(biscuit, MotionEvent.ACTION_UP, biscuit.getObjPosition());
        settle(500);
        assertEquals(NewMyRoomActivity.UIMode.PetMenu, room.uiMode);
        assertEquals("Biscuit", ((TextView) room.findViewById(R.id.tv_pet_name)).getText().toString());
        screenshot(room, "pet_menu");
    }
}
