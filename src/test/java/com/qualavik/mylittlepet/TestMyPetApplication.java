package com.qualavik.mylittlepet;

import app.util.AppUtil;
import app.util.PrefUtil;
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
