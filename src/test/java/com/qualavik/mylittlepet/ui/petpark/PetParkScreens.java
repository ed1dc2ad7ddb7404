package com.qualavik.mylittlepet.ui.petpark;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.util.AlertUtil;
import com.qualavik.mylittlepet.TestMyPetApplication;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.billing.InAppManager;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.common.LoadingPopupView;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * What the park and store tests share: following a started screen, the popup on top, its message and buttons. Surefire
 * runs every class in one JVM, each AppTest class with a server of its own, while the app's singletons outlive the app
 * that Robolectric makes for each test: each test here starts, and leaves, them as a fresh install has them (no raw data,
 * whose URLs name a server; no chance schedule listening for it; no billing session).
 */
public abstract class PetParkScreens extends AppTest {
    @Before
    @After
    public void freshInstall() throws Exception {
        ChanceManager.getInstance().logout();
        TestMyPetApplication.newProcess(RawData.class);
        InAppManager.getInstance().close(-1);
    }

    /** The screen the activity started last, built and resumed as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        T to = AppTest.follow(from, cls);
        settle(300);
        return to;
    }

    /** The popup on top of the activity's content, or null. */
    public static LightPopupView popup(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View v = content.getChildAt(i);
            if (v instanceof LightPopupView && !(v instanceof LoadingPopupView) && v.getVisibility() == View.VISIBLE)
                return (LightPopupView) v;
        }
        return null;
    }

    /** From the room: the park, then the detail of its first pet (1001) or its second (1002). */
    public static PetDetailActivity detail(Activity room, boolean second) throws Exception {
        room.findViewById(R.id.btn_pet_park).performClick();
        PetParkActivity park = follow(room, PetParkActivity.class);
        ListView list = park.findViewById(R.id.list_view);
        settleUntil(() -> list.getChildCount() > 1, 5000);
        list.getChildAt(1).findViewById(second ? R.id.fl_right_container : R.id.fl_left_container).performClick();
        PetDetailActivity detail = follow(park, PetDetailActivity.class);
        settleUntil(() -> !AlertUtil.isShowing(detail) && detail.actionAdapter != null
                && InAppManager.getInstance().hasItemPrice("pet_" + detail.petId), 5000);
        settle(300);
        return detail;
    }

    /** Another member, made the app's member's friend through the stand-in; returns its uid. */
    public static String friend(String name) throws Exception {
        String me = MyProfile.getInstance().getMemberUid();
        String uid = new JSONObject(post("RegisterMember", "petId=1001&name=" + name)).getJSONObject("body").getString("memberUid");
        post("SetProfile", "memberUid=" + uid + "&nickname=" + name);
        post("RequestFriend", "memberUid=" + me + "&friendUid=" + uid);
        post("ResponseFriend", "memberUid=" + uid + "&friendUid=" + me + "&accept=Y");
        return uid;
    }

    /** Types into the edit popup on top and presses OK. */
    public static void type(Activity a, String text) throws Exception {
        ((EditText) popup(a).findViewById(R.id.edit_input)).setText(text);
        press(a, R.id.btn_ok);
    }

    public static String message(Activity a) {
        LightPopupView p = popup(a);
        return p == null ? null : ((TextView) p.findViewById(R.id.text_message)).getText().toString();
    }

    /** Presses a button of the popup on top, then lets the app answer. */
    public static void press(Activity a, int buttonId) throws Exception {
        popup(a).findViewById(buttonId).performClick();
        settle(500);
    }
}
