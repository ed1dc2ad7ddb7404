package com.qualavik.mylittlepet.ui.petpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.LoadingPopupView;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import org.robolectric.Robolectric;

/** What the park and store tests share: following a started screen, the popup on top, its message and buttons. */
public class PetParkScreens {
    /** The screen the activity started last, built and resumed as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T to = Robolectric.buildActivity(cls, next).setup().get();
        AppTest.settle(300);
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

    public static String message(Activity a) {
        LightPopupView p = popup(a);
        return p == null ? null : ((TextView) p.findViewById(R.id.text_message)).getText().toString();
    }

    /** Presses a button of the popup on top, then lets the app answer. */
    public static void press(Activity a, int buttonId) throws Exception {
        popup(a).findViewById(buttonId).performClick();
        AppTest.settle(500);
    }
}
