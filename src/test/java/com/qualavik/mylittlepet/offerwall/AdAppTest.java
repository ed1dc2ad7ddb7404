package com.qualavik.mylittlepet.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.adcolony.sdk.AdColony;
import com.tapjoy.Tapjoy;
import com.qualavik.mylittlepet.TestMyPetApplication;
import com.qualavik.mylittlepet.ui.main.AppTest;
import ly.persona.sdk.Personaly;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the ad tests share: the ad hosts pointed at the stand-in, and following a screen to the next one. */
public abstract class AdAppTest extends AppTest {
    @Before
    public void pointTheAdHostsAtTheServer() throws Exception {
        // each test is a new process, with a new Application: the SDK's static instance of the last one goes
        TestMyPetApplication.newProcess(Personaly.class);
        Tapjoy.fill = AdColony.fill = true;
    }

    /** Whether a text view of the screen (popups included) shows the text. */
    public static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }
}
