/*
 * Keeps one PopupOfferAd per placement id in a static synchronized cache and runs its two-phase
 * load/show cycle. load() checks the SDK state on the caller's thread. A TaskExecutor task then
 * gets a cache key from CampaignDownloader.generateKey and posts the start and the result
 * callbacks to the main looper. show() needs that key: another task looks up the offer in the
 * engine cache, downloads it under the key, and on success starts PopupOfferActivity on the main
 * thread. popupOffer, cacheKey and the loading and loaded flags are shared between these
 * background tasks and the main thread.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.util.TaskExecutor;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;

public class PopupOfferAd extends TrackedAd<PopupOfferAd, AdListener> {
    public static final String TAG = "PopupOfferAd";

    /**
     * Entries are added only by get and removed only by dispose(String), so an instance and its
     * listener persist across loads.
     */
    private static final Map<String, PopupOfferAd> adCache =
            Collections.synchronizedMap(new HashMap<String, PopupOfferAd>());

    /**
     * Stays null until cacheOffers runs during show(), and load() clears it again.
     */
    private PopupOffer popupOffer;
    /**
     * Set by load() and required by show(); dispose() and each new load() clear it.
     */
    private String cacheKey;

    /**
     * get Ad by ID
     * */
    public static PopupOfferAd get(@NonNull String placementId) {

        // A null id is stored under the empty key, so later load() or show() calls fail with the
        // empty-placement error instead of throwing.
        if (placementId == null) placementId = "";

        // Double-checked lookup: the fast path reads without the class lock. The second check
        // inside the lock stops two threads from creating separate instances for one id.
        PopupOfferAd ad = adCache.containsKey(placementId) ? adCache.get(placementId) : null;
        if (ad == null) {
            synchronized (PopupOfferAd.class) {
                ad = adCache.containsKey(placementId) ? adCache.get(placementId) : null;
                if (ad == null) {
                    ad = new PopupOfferAd();
                    ad.setAdId(placementId);
                    adCache.put(placementId, ad);
                }
            }
        }
        return ad;
    }

    @VisibleForTesting
    protected PopupOfferAd() {
    }

    @Override
    protected void justRewardUser() {
        // do nothing
    }

    @Override
    @RequiresPermission("android.permission.INTERNET")
    public void load() {
        // These guards run on the caller's thread in this order: init, empty id, loading, showing.
        // Each one reports through reportError and returns before any task is queued.
        if (!Personaly.isInitialized()) {
            reportError(PersonaError.create(1, "You should initialize sdk first."));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            reportError(PersonaError.create(1, "placementId should not be empty."));
            return;
        }

        if (isLoading()) {
            reportError(PersonaError.create(5, "This ad is loading now, please wait some while"));
            return;
        }

        if (isShowing()) {
            reportError(PersonaError.create(5, "Advertise already has been showed"));
            return;
        }

        // Tasks are named after this placement id so that dispose() cancels only this placement's.
        TaskExecutor.execute(new TaskExecutor.Task("POPUP_OFFER_" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    // Network and engine readiness are checked again on the worker thread, because
                    // they may change between the call and the task run.
                    if (!NetworkUtils.isConnected(Personaly.getContext())) {
                        reportError(PersonaError.create(3, "No network"));
                        return;
                    }

                    if (!PersonaEngine.getInstance().isReady()) {
                        reportError(PersonaError.create(1, "You should initialize sdk first."));
                        return;
                    }

                    // Listener calls are posted to the main looper. The start post is queued
                    // before fetchCacheKey, so onAdStartLoading reaches the listener ahead of the
                    // result.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdListener callback = getListener();
                            if (callback != null) callback.onAdStartLoading();
                        }
                    });


                    fetchCacheKey();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdListener callback = getListener();
                            if (callback != null) {
                                // isLoaded is read when this post runs, and fetchCacheKey's
                                // onFinish sets it true only when a non-empty key was produced.
                                if (isLoaded()) {
                                    callback.onAdLoaded();
                                } else {
                                    callback.onAdFailed(new RuntimeException("No ads available now"));
                                }
                            }
                            // Loading is cleared even when no listener is set, so a later load()
                            // or show() is not blocked.
                            setLoading(false);
                        }
                    });
                } catch (Throwable t) {
                    // Any unexpected failure becomes code 2 with the throwable attached.
                    reportError(PersonaError.create(2, "loadAd", t));
                }
            }
        });
    }

    private void fetchCacheKey() {
        // onStart clears popupOffer and cacheKey, so a reload drops any previously downloaded
        // offer. With the key empty, needsRun is true, doWork generates a key, and onFinish marks
        // the ad loaded only if that key is non-empty.
        new AdTask<String>() {
            @Override
            void onStart() {
                popupOffer = null;
                setLoading(true);
                setLoaded(false);
                cacheKey = null;
            }

            @Override
            boolean needsRun() {
                return TextUtils.isEmpty(cacheKey);
            }

            @Override
            void doWork() {
                cacheKey = CampaignDownloader.generateKey();
            }

            @Override
            void onFinish() {
                setLoading(false);
                setLoaded(!TextUtils.isEmpty(cacheKey));
            }
        }.execute(3);
    }


    /**
     * Synchronized on the instance, so concurrent show() calls pass the guards one at a time. The
     * queued task still runs after the lock is released.
     */
    private synchronized void showAdInternal() {
        if (!Personaly.isInitialized()) {
            reportError(PersonaError.create(1, "You should initialize sdk first."));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            reportError(PersonaError.create(1, "placementId should not be empty."));
            return;
        }

        // This reports the same loading and showing codes (5) as load(), while startPopupActivity
        // uses code 4 for the showing case.
        if (isLoading()) {
            reportError(PersonaError.create(5, "This ad is loading now, please wait some while"));
            return;
        }

        if (isShowing()) {
            reportError(PersonaError.create(5, "Advertise already has been showed"));
            return;
        }

        // cacheKey comes only from load(), so calling show() without a successful load() ends here
        // with code 4.
        if (TextUtils.isEmpty(cacheKey)) {
            reportError(PersonaError.create(4, "Use load() first before show()"));
            return;
        }

        TaskExecutor.execute(new TaskExecutor.Task("POPUP_OFFER_" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (!NetworkUtils.isConnected(Personaly.getContext())) {
                        reportError(PersonaError.create(3, "No network"));
                        return;
                    }

                    if (!PersonaEngine.getInstance().isReady()) {
                        reportError(PersonaError.create(1, "You should initialize sdk first."));
                        return;
                    }

                    // cacheOffers resets the loaded flag, so isLoaded below reflects only whether
                    // this download succeeded.
                    cacheOffers();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isLoaded()) {
                                // startPopupActivity checks the network, the id and showing again,
                                // and then requires isReady before launching.
                                startPopupActivity();
                            } else {
                                 AdListener callback = getListener();
                                 if (callback != null) {
                                    callback.onAdFailed(new RuntimeException("No ads available now"));
                                }
                            }
                        }
                    });

                } catch (Throwable t) {
                    reportError(PersonaError.create(2, "loadAd", t));
                }
            }
        });

    }


    private void cacheOffers() {
        // onStart nulls the offer and marks the ad loading and not loaded. doWork fetches the
        // offer by placement id from the engine cache and downloads it only when both a key and an
        // offer exist. onFinish copies cached into the loaded flag.
        new AdTask<PopupOffer>() {
            @Override
            void onStart() {
                popupOffer = null;
                setLoading(true);
                setLoaded(false);
            }

            @Override
            boolean needsRun() {
                return popupOffer == null || !cached;
            }

            @Override
            void doWork() {
                popupOffer = PersonaEngine.getInstance().cache.get(getAdId());
                if (cacheKey != null && popupOffer != null) {
                    logMessage("Got Popup Offers");
                    logMessage("Try to cache Popup Offers");
                    cached = CampaignDownloader.download(cacheKey, popupOffer);
                }
            }

            @Override
            void onFinish() {
                setLoaded(cached);
                setLoading(false);
                String message = isLoaded() ? "Popup Offers caching is finished" : "Popup Offers caching failed";
                logMessage(message);
            }
        }.execute(3);
    }


    @Override
    String getClickUrl() {
        // Unlike getUrl and grantReward, this returns clickUrl without the isValid check, so it
        // can be non-null for an invalid offer.
        return popupOffer != null ? popupOffer.clickUrl : null;
    }

    @Override
    String getUrl() {
        return PopupOffer.isValid(popupOffer) ? popupOffer.ad.getUrl() : null;
    }


    String grantReward() {
        return PopupOffer.isValid(popupOffer) ? popupOffer.rewardUrl : null;
    }

    @VisibleForTesting
    protected PopupOffer getPopupOffer() {
        return popupOffer;
    }

    @VisibleForTesting
    protected void setPopupOffer(PopupOffer popupOffer) {
        this.popupOffer = popupOffer;
    }

    // implementation

    @Override
    public boolean isReady() {
        // The && chain stops at the first false term. PopupOffer.isValid is checked before
        // popupOffer.ad.getUrl() is dereferenced on the last line, so a null or invalid offer
        // returns false instead of throwing.
        return Personaly.isInitialized()
                && isLoaded()
                && !isLoading()
                && PopupOffer.isValid(popupOffer)
                && !TextUtils.isEmpty(getAdId())
                && !TextUtils.isEmpty(popupOffer.ad.getUrl());
    }

    @Override
    public void show() {
        showAdInternal();
    }

    private void startPopupActivity() {
        if (!NetworkUtils.isConnected(Personaly.getContext())) {
            reportError(PersonaError.create(3, "No network"));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            reportError(PersonaError.create(1, "placementId should not be empty."));
            return;
        }
        if (isShowing()) {
            // Here the showing case is reported as code 4, while load() and showAdInternal use
            // code 5.
            reportError(PersonaError.create(4, "Advertise already has been showed"));
            return;
        }
        if (!isReady()) {
            reportError(PersonaError.create(4, "No ads available now"));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), PopupOfferActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is called from a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PopupOfferActivity.getOfferAd reads the placement id back under this same key.
        intent.putExtra(TAG, getAdId());
        logMessage("Starting popup offers activity");
        Personaly.getContext().startActivity(intent);
    }

    @Override
    protected void dispose() {
        try {
            logMessage("Clear Popup Offers cache");
            // Queued or running tasks for this placement are cancelled before the state is
            // cleared, so a late task does not refill popupOffer or cacheKey.
            TaskExecutor.cancel("POPUP_OFFER_" + getAdId(), true);
            super.dispose();
            popupOffer = null;
            cacheKey = null;
        } catch (Throwable t) {
            // Failures during disposal are printed and swallowed, so the static dispose still
            // removes the cache entry.
            t.printStackTrace();
        }
    }

    /**
     * dispose Ad data from memory
     * */
    public static void dispose(@NonNull String placementId) {
        // A null or empty id does nothing, so the entry stored under the empty key is never
        // removed here.
        if (TextUtils.isEmpty(placementId)) return;

        PopupOfferAd ad = adCache.containsKey(placementId) ? adCache.get(placementId) : null;
        // Only an idle ad is disposed. A loading or showing ad stays cached, and the call returns
        // silently.
        if (ad != null && !ad.isLoading() && !ad.isShowing()) {
            ad.dispose();
            adCache.remove(placementId);
            Logger2.log(TAG, "disposed");
        }
    }

}
