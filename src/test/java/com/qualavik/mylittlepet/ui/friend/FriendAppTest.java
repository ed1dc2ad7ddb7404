package com.qualavik.mylittlepet.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests of friends, notifications and the master road share: other members, screens followed as they open, popups. */
public abstract class FriendAppTest extends AppTest {
    /** Another member of the stand-in, registered as another install would; its uid. */
    public static String member(String nickname) throws Exception {
        String uid = body(post("RegisterMember", "petId=1002&name=Pal")).getString("memberUid");
        post("SetProfile", "memberUid=" + uid + "&nickname=" + nickname);
        return uid;
    }

    /** A screen opened through MainActivity's menu extra, as a link or a push would. */
    public static <T extends Activity> T menu(ActivityController<MainActivity> main, String menu, Class<T> cls) throws Exception {
        main.newIntent(MainActivity.getMainMenuIntent(main.get(), menu));
        return open(main.get(), cls);
    }

    public static JSONObject body(String response) throws Exception {
        return new JSONObject(response).getJSONObject("body");
    }

    /** The activity the last click started, built as the system would. */
    public static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        settleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 3000);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        settle(300);
        return a;
    }

    /** The top popup the activity shows, or null. */
    public static LightPopupView popup(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--)
            if (content.getChildAt(i) instanceof LightPopupView && content.getChildAt(i).getParent() != null)
                return (LightPopupView) content.getChildAt(i);
        return null;
    }

    /** Clicks a button of the top popup and lets the app go on. */
    public static void tap(Activity a, int id) throws Exception {
        settleUntil(() -> popup(a) != null && popup(a).findViewById(id) != null, 3000);
        popup(a).findViewById(id).performClick();
        settle(300);
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
