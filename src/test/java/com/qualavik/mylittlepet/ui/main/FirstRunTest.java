package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import server.GameServer;

/**
 * The start (README): the game server stand-in, then the launcher as a user meets it, with a screenshot of
 * each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {
    /** One for the class: the app's singletons keep the raw data, and its URLs, from test to test in one JVM. */
    static GameServer server;
    ActivityController<StartPetActivity> starter;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointTheAppAtTheServer() {
        PrefUtil.setConfigString(RuntimeEnvironment.getApplication(), "ServerUrl", server.getBaseUrl());
        ShadowSettings.setCanDrawOverlays(true); // the user grants the overlay permission
    }

    @After
    public void closeTheStarter() {
        if (starter != null) starter.pause().stop().destroy(); // the next test's launcher checks for a live one
    }

    @Test
    public void firstRunReachesTheRoomWithTheNamedPet() throws Exception {
        ActivityController<MainActivity> main = firstRun("Biscuit");
        assertEquals("Biscuit", onlyPet(main.get()).getUserPetInfo().getName());
        String member = post("GetUserData", "memberUid=" + MyProfile.getInstance().getMemberUid());
        assertTrue(member, member.contains("\"name\":\"Biscuit\""));
    }

    @Test
    public void secondStartGoesStraightToTheRoom() throws Exception {
        firstRun("Biscuit").pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle(3000);
        screenshot(main.get(), "second_start");
        for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null; )
            assertNotEquals(StartPetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Biscuit", onlyPet(main.get()).getUserPetInfo().getName());
    }

    @Test
    public void registeringWithAnEmptyNameIsRefused() throws Exception {
        StartPetActivity start = openRegisterPopup(Robolectric.buildActivity(MainActivity.class).setup());
        ((EditText) start.findViewById(R.id.edit_input)).setText("  ");
        start.findViewById(R.id.btn_ok).performClick();
        settle(1000);
        TextView status = start.findViewById(R.id.text_status);
        assertEquals(start.getString(R.string.popup_ui_input_pet_name), status.getText().toString());
        assertNull(MyProfile.getInstance().getMemberUid());
    }

    /** Launcher to the room: tutorial, pet choice, name, download of the room's resources. */
    ActivityController<MainActivity> firstRun(String petName) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StartPetActivity start = openRegisterPopup(main);
        ((EditText) start.findViewById(R.id.edit_input)).setText(petName);
        screenshot(start, "register");
        start.findViewById(R.id.btn_ok).performClick();
        settle(3000);
        screenshot(start, "finish");
        start.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        starter.pause().stop().destroy();
        starter = null;
        shadowOf(main.get()).receiveResult(new Intent(main.get(), StartPetActivity.class), Activity.RESULT_OK, null);
        main.restart().resume();
        settle(1000);
        screenshot(main.get(), "download");
        main.get().findViewById(R.id.btn_download).performClick();
        settle(3000);
        screenshot(main.get(), "room");
        return main;
    }

    StartPetActivity openRegisterPopup(ActivityController<MainActivity> main) throws Exception {
        settle(3000);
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

    static PetControl onlyPet(MainActivity room) {
        assertEquals(1, room.petControls.size());
        PetControl pet = room.petControls.get(0);
        assertTrue(pet.getParent() == room.container);
        return pet;
    }

    /** Runs the main looper while the app's HTTP threads work. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    String post(String api, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + api).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
