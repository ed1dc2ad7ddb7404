package com.qualavik.mylittlepet;

import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AppUtil;
import app.util.PrefUtil;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.StreetPetManager;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Robolectric uses this in place of MyPetApplication: it adapts Fresco to the JVM host and holds no part of the app. */
public class TestMyPetApplication extends MyPetApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode(); // Robolectric's nativeLibraryDir is null
        resetServiceCaches();
        // as in a new process: no earlier test's screens and views still listen, nor keep a game day, visiting pets or
        // the day's data
        newProcess(EventDispatcher.class, GameDataManager.class, StreetPetManager.class, VisitingPetManager.class, DailyNewsMngr.class);
        JSONCommand.setTestMainTenance(false); // nor an earlier test's maintenance and update test flags
        JSONCommand.setTestUpdate(false);
        // the news feeds' outside host can't be reached from here: point them at this machine (the stand-in's address)
        getSharedPreferences(PrefUtil.CONFIG_PREF_NAME, MODE_PRIVATE).edit()
                .putString("NewsServerUrl", getString(R.string.server_url))
                .putString("AdServerUrl", getString(R.string.server_url)).commit(); // and the ad services (Dable, Persona.ly)
        super.onCreate();
        Fresco.shutDown(); // swap native memory chunks for Java heap buffers
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }

    /** The app's singletons of these classes come anew, as in a new process: the JVM keeps them from the tests before. */
    public static void newProcess(Class<?>... singletons) {
        for (Class<?> singleton : singletons) {
            try {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Robolectric makes a new Application for each test; AppUtil keeps the last one's system services in statics. */
    static void resetServiceCaches() {
        for (Field field : AppUtil.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().endsWith("Manager")) {
                try {
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
