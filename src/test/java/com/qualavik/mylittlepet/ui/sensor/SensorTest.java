package com.qualavik.mylittlepet.ui.sensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import com.qualavik.mylittlepet.ui.home.PetService;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The sensor option: with it on, shaking the phone on the home screen makes the pets react. */
public class SensorTest extends HomeTest {
    @Test
    public void shakingThePhoneMakesThePetsDizzyOnlyWithTheOptionOn() throws Exception {
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        home("Mocha");
        assertTrue(shadowOf(sensors).getListeners().isEmpty()); // off by default

        PrefUtil.setConfigString(application, "setting.sensor.use_sensor", "1"); // as the settings screen saves it
        PetService.startService(application, PetService.ACTION_UPDATE_SENSOR);
        deliverStartedService();
        assertTrue(shadowOf(sensors).hasListener(PetSensorManager.getInstance()));

        assertTrue(runUntil(() -> !screenText().contains("Welcome back!"), 10)); // the pet has greeted the user
        runUntil(() -> false, 2);
        float x = 0; // three quick swings left and right
        for (int swing = 0; swing < 5; swing++, x = x > 0 ? -8 : 8) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9.8f}).build());
            Thread.sleep(120); // the samples it reads are a tenth of a second apart
        }
        assertTrue(runUntil(() -> screenText().contains("Whoa, I am dizzy!"), 3));

        inFront("com.example.game"); // elsewhere the sensor rests
        assertTrue(runUntil(() -> shadowOf(sensors).getListeners().isEmpty(), 5));
    }
}
