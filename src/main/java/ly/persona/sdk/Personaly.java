/*
 * Initializes the SDK once per process and exposes its shared context and config. init stores the
 * instance at once, so isInitialized is true before the background setup ends. A worker then loads
 * config, prepares file paths and caches, and initializes the engine when a network is present. It
 * reports the outcome on the main thread, clearing the instance on failure paths so init can be
 * called again. When auto-caching is on, video placements are loaded after setup.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import ly.persona.sdk.utils.TaskExecutor;
import ly.persona.sdk.utils.UriUtils;
import ly.persona.sdk.utils.CollectionUtils;
import ly.persona.sdk.model.PersonaError;

public final class Personaly {

    public interface InitCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    /**
     * Shared config that init fills with the app id and then loads on a worker thread; other
     * classes read it directly.
     */
    public final static Config CONFIG = new Config();

    /**
     * Holds the application context so that this static field does not keep an activity alive.
     */
    private static Context context;
    /**
     * Volatile so that a worker thread clearing it on failure is seen by isInitialized checks on
     * other threads.
     */
    private static volatile Personaly instance;

    public static Personaly getInstance() {
        return instance;
    }

    private Personaly(Context context, String appId) {
        Personaly.context = context.getApplicationContext();
        CONFIG.setAppId(appId);
    }

    public static void init(Context context, String appId) {
        init(context, appId, null);
    }

    public static void init(Context context, String appId, final InitCallback callback) {

        // A repeated init does not restart setup; it only posts failure code 101 to the new
        // callback.
        if (isInitialized()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(PersonaError.create(101, "Advertise already has been initialized"));
                    }
                }
            });
            return;
        }

        Logger2.setVerbose(false);
        Logger2.setEnabled(false);
        // The instance is set before any background work, so ad calls made during setup pass
        // isInitialized but can still fail their token checks.
        instance = new Personaly(context, appId);

        Logger2.info(String.format("Initialize sdk with appId = %s", appId));

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Setup steps run only after CONFIG.load finishes and calls this runnable back.
                CONFIG.load(Personaly.context, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Paths are set up first, then files, then the cache.
                            UriUtils.initPaths();
                            UriUtils.initFiles();
                            UriUtils.initCache();

                            if (NetworkUtils.isNetworkAvailable(Personaly.context)) {

                                // The engine initializes on this worker thread; the callback is
                                // posted afterwards and checks the token on the main thread.
                                PersonaEngine.getInstance().initialize();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            if (PersonaEngine.getInstance().hasToken()) {
                                                callback.onSuccess();
                                            } else {
                                                // An empty token counts as a failure; the instance
                                                // is cleared so that a later init call is not
                                                // rejected as already initialized.
                                                callback.onFailure(PersonaError.create(1, "Token is empty"));
                                                instance = null;
                                            }
                                        }
                                    }
                                });

                                // Pre-caching starts after the success post has been queued, so
                                // the callback does not wait for ad loads.
                                if (CachingSettings.isAutoCaching()) {
                                    preCacheAds();
                                }

                            } else {
                                Logger2.warn("No network");
                                notifyFailure(callback, PersonaError.create(3, "No network"));
                                instance = null;
                            }
                        } catch (Throwable throwable) {
                            Logger2.error("init", throwable);
                            notifyFailure(callback, PersonaError.create(3, throwable));
                            instance = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * Enables caching ads in background.
     * @param autoCaching - enabled or not.
     */
    public static void setAutoCaching(boolean autoCaching) {
        CachingSettings.setAutoCaching(autoCaching);
    }

    /**
     * Only video_interstitial and rewarded_video placements start a load; other and unknown types
     * are skipped, and any error is logged to the service instead of being thrown.
     */
    private static void preCacheAds() {
        try {
            List<Initialization.Placement> placements = PersonaEngine.getInstance().getPlacements();
            if (CollectionUtils.isNotEmpty(placements)) {
                for (Initialization.Placement placement : placements) {
                    switch (placement.type) {
                        case "native_ad": {
                            // Native placements are not pre-cached.
                            break;
                        }
                        case "video_interstitial": {
                            CampaignAd.get(placement.id).load();
                            break;
                        }
                        case "rewarded_video": {
                            CampaignAd.get(placement.id).load();
                            break;
                        }
                        case "app_wall": {
                            // App wall placements are not pre-cached.
                            break;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            PersonaEngine.getInstance().service.logError(throwable, "Can't preCache ads after initialization");
        }
    }

    /**
     * Returns true if the sdk has been initialized.
     * @return true if the sdk has been initialized.
     */
    public static boolean isInitialized() {
        // Logs a warning on every negative answer, including checks made by other classes before
        // ads run.
        if (getInstance() == null) {
            Logger2.warn("You should initialize sdk first.");
            return false;
        }
        return true;
    }

    /**
     * The method to determine if an Personaly library has been initialized
     * and is actually ready to serve ads using Personaly backend.
     *
     * @return True if the initialization is finished and you can serve ads using Personaly backend.
     */
    public static boolean isReady() {
        // Stricter than isInitialized: the engine must also hold a token, which is only known once
        // background setup has finished.
        return isInitialized() && PersonaEngine.getInstance().hasToken();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Posts an initialization failure to the callback on the main thread.
     *
     * @param callback The reporting callbacks about the status of a particular SDK initialization attempt.
     * @param throwable The throwable of the particular SDK initialization attempt.
     */
    private static void notifyFailure(final InitCallback callback, final Throwable throwable) {
        // With a null callback the failure is not posted anywhere; delivery is always on the main
        // looper.
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(throwable);
                }
            });
        }
    }
}
