package com.qualavik.mylittlepet.ui.home;

import static com.qualavik.mylittlepet.TestMyPetApplication.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.qualavik.mylittlepet.global.ChanceManager;
import com.qualavik.mylittlepet.global.NewsManager;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.RoadPushManager;
import com.qualavik.mylittlepet.global.ServiceLogManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.main.AppTest;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The home screen as the first run leaves it: a launcher in front and the PetService that MainActivity started,
 * run by the system as Robolectric's shadows run it (started services, usage events, overlay windows).
 */
@SuppressWarnings("unchecked")
public abstract class HomeTest extends AppTest {
    public static final String LAUNCHER = "com.example.home";
    protected Application application;
    protected ActivityController<MainActivity> room;
    protected ServiceController<PetService> service;

    @Before
    public void pointTheNewsAtTheServer() throws ReflectiveOperationException {
        application = RuntimeEnvironment.getApplication();
        NewsManager.getInstance().checkReload(true); // the app read the setting before this test could point it here
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock (Time, alarms) agrees with the app's
    }

    @After
    public void stopTheService() throws ReflectiveOperationException {
        if (service != null) service.destroy(); // its statics (the running instance) outlive the test
        newProcess(RawData.class); // the next test class's server has other addresses
    }

    /** The first run, a launcher installed, the app left for the home screen, the service started. */
    public PetService home(String petName) throws Exception {
        newProcess(ChanceManager.class, RoadPushManager.class, ServiceLogManager.class, RawData.class); // raw data: this class's server
        room = firstRun(petName);
        installLauncher();
        room.pause().stop();
        inFront(LAUNCHER);
        service = Robolectric.buildService(PetService.class, startedPetService()).create().startCommand(0, 1);
        assertTrue(runUntil(() -> LAUNCHER.equals(service.get().currentPackage) && !service.get().petControls.isEmpty(), 10));
        readTheNews(); // before any new hour, when the pets tell the news
        return service.get();
    }

    /** Runs the main looper for up to the given time on the app's clock, until the condition holds. */
    public static boolean runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        for (long tick = 0; tick < seconds * 10; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(2); // the app's HTTP threads
        }
        return false;
    }

    /** Runs the app until its news feeds (NewsServerUrl, the stand-in here) are read. */
    public static void readTheNews() throws InterruptedException {
        assertTrue(runUntil(() -> NewsManager.getInstance().getNewsFeed("NEWS_TREND").feedItems != null, 30));
    }

    /** A home app appears (its PACKAGE_ADDED broadcast lets the app relist the launchers). */
    public void installLauncher() throws Exception {
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(home, filter);
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + LAUNCHER)));
        settle(300);
    }

    /** The app the user brings to the front, as usage stats report it. */
    public void inFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND); // the app reads the JVM's clock
    }

    /** An external command (CommandReceiver) for the running PetService. */
    public void command(String cmd, String value) throws Exception {
        command(cmd, "value", value);
    }

    public void command(String cmd, String key, String value) throws Exception {
        shadowOf(application).grantPermissions("com.qualavik.mylittlepet.EXT_CMD");
        application.sendBroadcast(new Intent("com.qualavik.mylittlepet.EXT_COMMAND").putExtra("cmd", cmd).putExtra(key, value));
        runUntil(() -> false, 0.3);
        deliverStartedService();
    }

    /** Hands the next service intent the app started to the running PetService. */
    public void deliverStartedService() {
        service.withIntent(startedPetService()).startCommand(0, 2);
    }

    /** The next PetService intent the app started; the lock-screen bridge's messenger starts beside it. */
    Intent startedPetService() {
        Intent started;
        do started = shadowOf(application).getNextStartedService();
        while (started != null && !PetService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        return started;
    }

    /** The pets the running service shows on the home screen. */
    public List<PetControl> homePets() {
        return service.get().petControls;
    }

    public PetControl homePet() {
        assertEquals(1, service.get().petControls.size());
        PetControl pet = service.get().petControls.get(0);
        assertTrue(windows().contains(pet));
        return pet;
    }

    /** The overlay windows on the screen. */
    public static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public static View topWindow() {
        return windows().get(windows().size() - 1);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 25, 25);
        touch(view, MotionEvent.ACTION_UP, 25, 25);
    }

    /** Every text the overlay windows show, in window order. */
    public static String screenText() {
        StringBuilder text = new StringBuilder();
        for (View window : windows()) collectText(window, text);
        return text.toString();
    }

    static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
    }
}
