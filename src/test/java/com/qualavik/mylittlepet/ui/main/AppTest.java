package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import app.pattern.EventDispatcher;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.pet.PetControl;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import server.GameServer;

/**
 * What the tests that run the app share: the game server stand-in (one a class: the app's singletons keep the raw
 * data, and its URLs, from test to test in one JVM), the first run as the start plays it, the looper, screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected static GameServer server;
    /** The first class's port, kept for the next: the app's raw data keeps the resource URLs of the first server. */
    static int port;
    protected ActivityController<StartPetActivity> starter;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(port);
        server.start();
        port = server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointTheAppAtTheServer() {
        pointAtTheServer();
        ShadowSettings.setCanDrawOverlays(true); // the user grants the overlay permission
    }

    /** The game server, the news feeds and the ad services (Dable, Persona.ly): all three are the stand-in. */
    public static void pointAtTheServer() {
        for (String setting : new String[]{"ServerUrl", "NewsServerUrl", "AdServerUrl"})
            PrefUtil.setConfigString(RuntimeEnvironment.getApplication(), setting, server.getBaseUrl());
    }

    @After
    public void closeTheStarter() {
        if (starter != null) starter.pause().stop().destroy(); // the next test's launcher checks for a live one
    }

    /** Launcher to the room: tutorial, pet choice, name, download of the room's resources. */
    public ActivityController<MainActivity> firstRun(String petName) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StartPetActivity start = openRegisterPopup(main);
        ((EditText) start.findViewById(R.id.edit_input)).setText(petName);
        screenshot(start, "register");
        start.findViewById(R.id.btn_ok).performClick();
        settleUntil(() -> shadowOf(start).getResultCode() == Activity.RESULT_OK
                || start.findViewById(R.id.btn_next).isShown() && MyProfile.getInstance().hasAccount(), 20000);
        settle(200);
        screenshot(start, "finish");
        start.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        starter.pause().stop().destroy();
        starter = null;
        shadowOf(main.get()).receiveResult(new Intent(main.get(), StartPetActivity.class), Activity.RESULT_OK, null);
        main.restart().resume();
        settleUntil(() -> main.get().findViewById(R.id.btn_download) != null, 20000);
        screenshot(main.get(), "download");
        main.get().findViewById(R.id.btn_download).performClick();
        settleUntil(() -> !pets(main.get()).isEmpty(), 20000);
        settle(300);
        screenshot(main.get(), "room");
        return main;
    }

    public StartPetActivity openRegisterPopup(ActivityController<MainActivity> main) throws Exception {
        settleUntil(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null, 20000);
        Intent register = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(StartPetActivity.class.getName(), register.getComponent().getClassName());
        main.pause().stop();
        starter = Robolectric.buildActivity(StartPetActivity.class, register).setup();
        StartPetActivity start = starter.get();
        for (int page = 0; start.findViewById(R.id.layer_first_pet) == null; page++) {
            screenshot(start, "tutorial_" + page);
            start.findViewById(R.id.btn_next).performClick();
            settle(100);
        }
        screenshot(start, "choose_pet");
        start.findViewById(R.id.layer_first_pet).performClick();
        settle(300);
        return start;
    }

    /** The pets the room shows. */
    public static List<PetControl> pets(BaseUserRoomActivity room) {
        return room.petControls;
    }

    public static PetControl onlyPet(MainActivity room) {
        assertEquals(1, room.petControls.size());
        PetControl pet = room.petControls.get(0);
        assertTrue(pet.getParent() == room.container);
        return pet;
    }

    /** The activity the screen started last, built and shown as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Runs the main looper while the app's HTTP threads work. */
    public static void settle(long millis) throws InterruptedException {
        run(() -> false, millis);
    }

    /**
     * Runs the main looper until the condition holds (then true) or the time is up (then false); a loaded machine
     * answers slower, so the wait allows three times the time asked.
     */
    public static boolean settleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        return run(done, 3 * millis);
    }

    static boolean run(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** A form POST to the stand-in, as another install of the app would send it. */
    public static String post(String api, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + api).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Set once an ad's video closes (the app's event 83), which the ad network's stand-in holds back until its server has reported the view. */
    public static AtomicBoolean adClosed() {
        AtomicBoolean closed = new AtomicBoolean();
        EventDispatcher.getInstance().registerObserver(83, new EventDispatcher.OnEventDispatchedListener() {
            @Override
            public void onEventDispatched(int eventId, Object data) {
                closed.set(true);
                EventDispatcher.getInstance().unregisterObserver(83, this);
            }
        });
        return closed;
    }

    /** target/screens/<name>.png of what the view draws. */
    public static void screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
