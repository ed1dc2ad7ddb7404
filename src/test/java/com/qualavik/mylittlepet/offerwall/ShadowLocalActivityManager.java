package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Adapts the host: Robolectric can't launch an activity through ActivityThread.startActivityNow, which
 * LocalActivityManager uses, so this starts the embedded activity the way Robolectric starts activities (created and
 * resumed, its window not added to the window manager) and hands back its window, as the real manager does.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    final List<ActivityController<? extends Activity>> embedded = new ArrayList<>();

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        embedded.add(c.create().start().postCreate(null).resume());
        return c.get().getWindow();
    }

    @Implementation
    protected void removeAllActivities() {
        for (ActivityController<? extends Activity> c : embedded) c.pause().stop().destroy();
        embedded.clear();
    }

    public Activity current() {
        return embedded.isEmpty() ? null : embedded.get(embedded.size() - 1).get();
    }
}
