package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.TestMyPetApplication;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests of settings, sign-in, bug report, help, permissions and the lock-screen bridge share. */
public abstract class EtcTest extends AppTest {
    /**
     * The app keeps its raw data in a static from test to test, with the addresses of the server that sent it; each
     * test class has a server of its own. Forgotten before and after each test, the data comes from this class's server.
     */
    @Before
    @After
    public void forgetTheRawData() throws ReflectiveOperationException {
        TestMyPetApplication.newProcess(RawData.class);
    }

    public static ActivityController<SettingActivity> openSettings(ActivityController<MainActivity> main) throws Exception {
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("menu", "setting"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        main.pause(); // the room goes behind the settings
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class, next).setup();
        settle(300);
        return setting;
    }

    /** The list row of the item with this key, scrolled into view. */
    public static View row(SettingActivity s, String key) throws Exception {
        ListView list = s.findViewById(R.id.list_view);
        for (int i = 0; i < s.configAdapter.getCount(); i++) {
            if (!key.equals(s.configAdapter.getItem(i).key)) continue;
            list.setSelection(i);
            settle(100);
            return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        throw new AssertionError("no row " + key);
    }

    public static void clickRow(SettingActivity s, String key) throws Exception {
        View row = row(s, key);
        ListView list = s.findViewById(R.id.list_view);
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        settle(100);
    }

    /** The topmost shown view with this id (the newest popup's button). */
    public static View top(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof ViewGroup)
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View v = top(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return root.getId() == id ? root : null;
    }

    public static void press(Activity a, int id) throws Exception {
        View v = top(a.getWindow().getDecorView(), id);
        assertNotNull("no button shown", v);
        v.performClick();
        settle(300);
    }

    public static String popupText(Activity a) {
        return ((TextView) top(a.getWindow().getDecorView(), R.id.text_message)).getText().toString();
    }

    public static String config(String key, String def) {
        return PrefUtil.getConfigString(RuntimeEnvironment.getApplication(), key, def);
    }

    /** A logout clears the settings that point the app (its server, news feeds and ad services) at this machine: point them again. */
    public static void afterLogout() {
        pointAtTheServer();
    }

    public static String nextServiceAction() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return i == null ? null : i.getAction();
    }
}
