package com.qualavik.mylittlepet.ui.petpark;

import static com.qualavik.mylittlepet.ui.petpark.PetParkScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The pet spin, from the room through the main menu's "petspin". */
public class FortuneWheelTest extends PetParkScreens {
    @After
    public void framesRunAgain() {
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void spinsStopOnTheRewardsSlotOpenTheBonusWheelAndEndInTheOfferwall() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        ShadowChoreographer.setPaused(true); // the wheel's start button blinks for ever: frames wait for the test's clock
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), "petspin")); // the mound's spin button needs five park pets
        settle(300);
        FortuneWheelActivity wheel = follow(main.get(), FortuneWheelActivity.class);
        assertEquals("3", text(wheel, R.id.tv_spin_point));

        spin(wheel); // the stand-in deals type 1: the basic wheel's first slot
        assertEquals("2", text(wheel, R.id.tv_spin_point));
        assertEquals(0, slot(wheel.findViewById(R.id.iv_wheel)));
        assertEquals("10 cookies", text(popup(wheel), R.id.text_gift_name));
        press(wheel, R.id.btn_ok);

        spin(wheel); // type 7: the basic wheel's last slot, then the bonus wheel's first
        assertEquals(5, slot(wheel.findViewById(R.id.iv_wheel)));
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.layer_bonus_spin).getVisibility());
        assertEquals(0, slot(wheel.findViewById(R.id.iv_bonus_wheel)));
        screenshot(wheel, "fortune_wheel_bonus");
        assertEquals("70 cookies", text(popup(wheel), R.id.text_gift_name));
        press(wheel, R.id.btn_ok);

        spin(wheel); // type 2, the last spin point: a gem, the deco 1401
        assertEquals("0", text(wheel, R.id.tv_spin_point));
        assertEquals(1, slot(wheel.findViewById(R.id.iv_wheel)));
        assertTrue(settleUntil(() -> "Gem x1".equals(text(popup(wheel), R.id.text_gift_name)), 3000));
        assertEquals(1, MyProfile.getItems().findMyItemInfos("1401").length);
        press(wheel, R.id.btn_ok);
        touchStart(wheel);
        assertEquals(wheel.getString(R.string.spin_alert_no_spin), message(wheel));
        press(wheel, R.id.btn_ok);
        assertEquals(OfferwallActivity.class.getName(), org.robolectric.Shadows.shadowOf(wheel).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachRewardTypeHasItsSlot() throws Exception {
        ShadowChoreographer.setPaused(true);
        FortuneWheelActivity wheel = Robolectric.buildActivity(FortuneWheelActivity.class).setup().get();
        for (int type = 1; type <= 12; type++) {
            wheel.reward = new JSONObject().put("type", type);
            wheel.bonusMode = false;
            assertEquals(Math.min(type - 1, 5), wheel.getRewardIndex()); // bonus types stop on the last basic slot
            if (type > 6) {
                wheel.bonusMode = true;
                assertEquals(type - 7, wheel.getRewardIndex());
            }
        }
        wheel.reward = new JSONObject();
        assertEquals(0, wheel.getRewardIndex()); // no type reads as type 1
    }

    static void touchStart(FortuneWheelActivity wheel) throws Exception {
        View start = wheel.findViewById(R.id.btn_start);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle(300);
    }

    static void spin(FortuneWheelActivity wheel) throws Exception {
        touchStart(wheel);
        settleUntil(() -> popup(wheel) != null && popup(wheel).findViewById(R.id.text_gift_name) != null, 30000);
        settle(300);
    }

    /** The slot under the pointer: 12 slots of 30 degrees, each reward on two opposite ones. */
    static int slot(View wheel) {
        return (int) (((wheel.getRotation() % 180) + 180) % 180) / 30;
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
