/*
 * Keeps one AppWall ad per placement id and drives it from request to display. load, which show
 * also calls, validates state and then, on a TaskExecutor worker, fetches the AppWallEntity
 * through loadAppWall. It then posts three steps to the main thread in order: the start-loading
 * callback, the loaded or failed callback, and openAppWall, which launches AppWallActivity. The
 * fetched entity supplies the page and click URLs. dispose cancels the named load task and drops
 * the entity.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.util.TaskExecutor;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;

public class AppWallAd extends TrackedAd<AppWallAd, AdListener> {
    /**
     * Also serves as the intent extra key that carries the placement id to AppWallActivity.
     */
    public static final String TAG = "AppWallAd";

    /**
     * Shared registry keyed by placement id; a null id is stored under the empty string.
     */
    private static final Map<String, AppWallAd> instances =
            Collections.synchronizedMap(new HashMap<String, AppWallAd>());

    /**
     * Get AppWallAd instance
     * @param placementId The AppWall placement id
     * @return the AppWallAd instance for the placement id
     */
    public static AppWallAd get(@NonNull String placementId) {
        if(placementId == null)
            placementId = "";

        // Double-checked lookup: the unlocked read skips the lock in the common case, and the
        // second read under the class lock keeps two threads from creating two instances for one
        // id.
        AppWallAd wall = instances.containsKey(placementId) ? instances.get(placementId) : null;
        if(wall == null)
            synchronized (AppWallAd.class) {
                wall = instances.containsKey(placementId) ? instances.get(placementId) : null;
                if(wall == null) {
                    wall = new AppWallAd();
                    wall.clearAdId(placementId);
                    instances.put(placementId, wall);
                }
            }

        return wall;
    }

    /**
     * Fetched entity; it is null until loadAppWall succeeds and again after dispose.
     */
    @VisibleForTesting protected AppWallEntity mAppWall;

    @VisibleForTesting
    protected AppWallAd() {
    }

    @Override
    protected void load() {
        // Checks run in this order, and each one reports its own error code and stops: sdk not
        // initialised (1), empty placement id (1), already loading (5), already showing (5).
        if(!Personaly.isInitialized()) {
            reportError(PersonaError.create(1, "You should initialize sdk first."));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            reportError(PersonaError.create(1, "placementId should not be empty."));
            return;
        }

        if(isLoading()) {
            reportError(PersonaError.create(5, "This ad is loading now, please wait some while"));
            return;
        }

        if(isShowing()) {
            reportError(PersonaError.create(5, "Advertise already has been showed"));
            return;
        }

        // The task is named after this placement id so that dispose can cancel only this load.
        TaskExecutor.execute(new TaskExecutor.Task("APP_WALL_" + getAdId(), 0, "") {
            @Override
            public void perform() {
                try {
                    if (NetworkUtils.isConnected(Personaly.getContext())) {
                        if (!PersonaEngine.getInstance().isInitialized()) {
                            reportError(PersonaError.create(1, "You should initialize sdk first."));
                            return;
                        }

                        // All listener callbacks and the activity launch are posted to the main
                        // thread. Because they are posted in this order, they run in this order
                        // after loadAppWall has returned.
                        Handler mainUiHandler = new Handler(Looper.getMainLooper());
                        mainUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    adListener.onAdStartLoading();
                                }
                            }
                        });

                        loadAppWall();

                        mainUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    // isLoaded is read at the moment this runnable runs on the
                                    // main thread.
                                    if (isLoaded()) {
                                        adListener.onAdLoaded();
                                    } else {
                                        adListener.onAdFailed(new RuntimeException("No ads available now"));
                                    }
                                }
                            }
                        });

                        mainUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // openAppWall is posted whether or not loading succeeded, and it
                                // makes its own readiness checks.
                                openAppWall();
                            }
                        });
                    } else
                        reportError(PersonaError.create(3, "No network"));
                } catch (Throwable e) {
                    // Any throwable from the network check, the engine or the fetch becomes error
                    // code 2.
                    reportError(PersonaError.create(2, "loadAd", e));
                }
            }
        });
    }

    private void loadAppWall() {
        new AdTask<AppWallEntity>() {
            @Override
            void onPreExecute() {
                // mAppWall is cleared at the start so a stale entity cannot count as loaded.
                // needsRetry keeps reporting true while the fetch returns null.
                setLoading(true);
                mAppWall = null;
            }

            @Override
            boolean needsRetry() {
                return mAppWall == null;
            }

            @Override
            void doWork() {
                // Request the AppWall entity
                mAppWall = PersonaEngine.getInstance().api.getAppWall(getAdId());

                String result = mAppWall == null ? "AppWall is empty" : "Got AppWall entity";
                logMessage(result);
            }

            @Override
            void onPostExecute() {
                setLoading(false);
                // Loaded is set exactly when an entity was fetched.
                setLoaded(mAppWall != null);

                String result = isLoaded() ? "AppWall caching is finished" : "AppWall caching failed";
                logMessage(result);
            }
        }.execute(3);
    }

    private void openAppWall() {
        // Network, placement id, showing state and readiness are checked again at launch time,
        // because this runs later on the main thread, after the background fetch.
        if (NetworkUtils.isConnected(Personaly.getContext())) {
            if (TextUtils.isEmpty(getAdId())) {
                reportError(PersonaError.create(1, "placementId should not be empty."));
                return;
            }

            if (isShowing()) {
                reportError(PersonaError.create(5, "Advertise already has been showed"));
                return;
            }

            if (!isReady()) {
                reportError(PersonaError.create(4, "No ads available now"));
                return;
            }

            Intent intent = new Intent(Personaly.getContext(), AppWallActivity.class);
            // The flag lets startActivity work even when Personaly.getContext() is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AppWallAd.TAG, getAdId());
            Logger2.debug("Starting AppWall activity");
            Personaly.getContext().startActivity(intent);
        } else
            reportError(PersonaError.create(3, "No network"));
    }

    /**
     * Get the WebView source URL, HTML
     * @return URL
     */
    @Override
    final String getUrl() {
        return mAppWall == null ? null : mAppWall.url;
    }

    @Override
    public void show() {
        // show does not display an already fetched wall; it runs the full load, whose last posted
        // step opens the activity.
        load();
    }

    @Override
    public boolean isReady() {
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }

    @Override
    protected void dispose() {
        try {
            logMessage("Clear AppWall cache");
            // The task name matches the one built in load, so only this placement's fetch is
            // cancelled. Any failure here is printed and swallowed.
            TaskExecutor.cancel("APP_WALL_" + getAdId(), true);
            super.dispose();
            mAppWall = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispose AppWallAd by placementId
     * @param placementId The placement id
     */
    public static void dispose(@NonNull String placementId) {
        if(TextUtils.isEmpty(placementId))
            return;

        AppWallAd wall = instances.containsKey(placementId) ? instances.get(placementId) : null;
        // A wall that is still showing is left in place. Otherwise it is disposed and removed, so
        // a later get creates a fresh instance.
        if(wall != null && !wall.isShowing()) {
            wall.dispose();
            instances.remove(placementId);
            Logger2.log(TAG, "disposed");
        }
    }

    @Override
    String getClickUrl() {
        // Null before load and after dispose; AppWallActivity passes this value to impression and
        // click tracking.
        return mAppWall == null ? null : mAppWall.clickUrl;
    }
}
