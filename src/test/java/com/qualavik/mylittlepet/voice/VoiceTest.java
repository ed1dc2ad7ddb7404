/*
 * Drives a home pet's voice session end to end under Robolectric. A recognition service is
 * registered and the tap-to-talk preference set before home opens; the first tap on the pet shows
 * a guide, and closing it starts ReqPermissionActivity for RECORD_AUDIO. After the permission
 * result is delivered by hand, a notice window opens the voice commands popup, and closing that
 * starts listening. Recognized words are then injected through the latest SpeechRecognizer shadow,
 * and a generated tone fed to every AudioRecord read lets the pet record one file and play it
 * back.
 */
package com.qualavik.mylittlepet.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;
import com.qualavik.mylittlepet.ui.home.HomeTest;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Talking to a home pet: the microphone permission, speech recognition and the pet's answer, a recorded voice played back. */
public class VoiceTest extends HomeTest {
    /** A speech recognition service is installed, as on a device with a voice search app. */
    void installRecognizer() {
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        // Adding the service alone is not enough: the intent filter on the next line is what a
        // query for RecognitionService.SERVICE_INTERFACE matches, so recognition counts as
        // available.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(application.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The user says it: the recognizer reports it as its result. */
    static void say(String words) {
        Bundle results = new Bundle();
        // The words go in as a one-element list under RESULTS_RECOGNITION, the key a recognition
        // listener reads its candidates from.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        // Fires on the most recently created recognizer, so a recognizer must already exist; the
        // test waits for one before the first call.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void theMicrophoneIsAskedForThenThePetAnswersAndSingsBack() throws Exception {
        installRecognizer();
        PrefUtil.setConfigString(application, "setting.home.touch_voice", "1"); // "talk when I tap my pet"
        home("Mocha");
        PetControl pet = homePet();
        // Drops activities queued during home setup, so the next one peeked is the permission
        // request.
        shadowOf(application).clearNextStartedActivities();
        tap(pet);
        // The first tap shows a guide window; the permission request only follows once it is
        // closed.
        assertTrue(runUntil(() -> topWindow().findViewById(R.id.btn_close) != null, 5)); // the first tap's guide
        topWindow().findViewById(R.id.btn_close).performClick();
        assertTrue(runUntil(() -> shadowOf(application).peekNextStartedActivity() != null, 3));
        Intent ask = shadowOf(application).getNextStartedActivity();
        assertEquals(ReqPermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.getStringExtra("permission"));

        // setup() runs create, start and resume, during which the activity makes the permission
        // request checked next.
        ActivityController<ReqPermissionActivity> request = Robolectric.buildActivity(ReqPermissionActivity.class, ask).setup();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(request.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO); // the user allows it
        // Robolectric does not answer a permission request by itself, so the granted result is
        // delivered directly; the permission is granted first so the application's state agrees
        // with it.
        request.get().onRequestPermissionsResult(25, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(request.get().isFinishing());
        assertTrue(screenText().contains(application.getString(R.string.home_ui_start_voice))); // the session starts: a notice
        // The exact-class test picks only plain View windows, not subclasses; clicking the notice
        // opens the commands popup.
        for (View w : windows()) if (w.getClass() == View.class) w.performClick(); // which opens the voice commands
        assertNotNull(topWindow().findViewById(R.id.popup_bg));
        topWindow().findViewById(R.id.btn_close).performClick();

        // Closing the popup starts listening, which shows up as a recognizer being created.
        assertTrue(runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 3)); // listening
        say("Hello");
        assertTrue(runUntil(() -> screenText().contains("Hello to you too!"), 3));
        assertTrue(screenText().contains("hello"));

        // 1600 samples at 16000 Hz is 0.1 s of sound, 40 cycles of 400 Hz, at an amplitude of 8000
        // out of 32767.
        short[] tone = new short[1600]; // a loud voice: a 400 Hz tone
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 16000.0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Each read copies from the start of the tone, so a read asking for more than 1600
                // samples would throw.
                System.arraycopy(tone, 0, audioData, offset, size);
                return size;
            }
        });
        try {
            // The condition never holds, so this just lets the full span pass before the next
            // words.
            runUntil(() -> false, 6);
            say("Sing");
            assertTrue(runUntil(() -> VoiceRecodMngr.getInstance().getRecentFiles().length == 1, 5)); // recorded
            assertTrue(runUntil(() -> screenText().contains("That was me singing!"), 5)); // played back to the end
        } finally {
            // The audio source is static in the shadow, so it is cleared even on failure to keep
            // it out of later tests in the same JVM.
            ShadowAudioRecord.clearSource();
        }
    }
}
