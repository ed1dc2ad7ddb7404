/*
 * Loads native ad campaigns for a placement and binds them into a host layout. NativeAd.get keeps
 * one instance per ad id. load validates its input, marks the instance as loading and fetches on a
 * background task. Listener callbacks go through a main-thread Handler. The fetched entity is kept
 * in mNative and exposed as NativeDataSet items. populateNativeAdLayout caches an item's assets if
 * needed, then fills the layout's views on the main thread and wires impression and click
 * reporting back to the instance registered for the item's placement id.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.utils.CollectionUtils;
import ly.persona.sdk.utils.ImageUtils;
import ly.persona.sdk.utils.TaskExecutor;
import ly.persona.sdk.utils.UrlUtils;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;

/**
 * This class is used to load and show the native advertise.
 */
public class NativeAd extends TrackedAd<NativeAd, NativeAdListener> {

    /**
     * Registry of instances keyed by ad id, shared by the static get and dispose methods; a
     * concurrent map lets lookups run without the class lock.
     */
    private static final Map<String, NativeAd> instances = new ConcurrentHashMap<>();
    /**
     * Sent with every request; setCreativeType only ever replaces it with a case-insensitive match
     * of "all", "image" or "video".
     */
    private String creativeType = "all";
    /**
     * Three states: null means not chosen yet, and the first load call then decides it from the
     * campaign count; true or false is kept as set.
     */
    private Boolean preCaching;
    /**
     * Holds the last entity fetched with a non-empty item list; it is null while a fetch runs,
     * after a failed fetch and after dispose, and isReady depends on it.
     */
    @VisibleForTesting
    protected NativeEntity mNative;

    @VisibleForTesting
    protected NativeAd() {
        super();
    }

    @Override
    protected void show() {
    }

    /**
     * Initiates load of the native campaign, but without showing it.
     */
    @Override
    public void load() {
        // With a count of 1, pre-caching defaults to on when setPreCaching was not called first.
        load(1);
    }

    @RequiresPermission("android.permission.INTERNET")
    public void load(int numOfCampaigns) {
        // This is decided before the count is clamped, so load(0) leaves pre-caching off even
        // though one campaign is then requested.
        if (preCaching == null) {
            preCaching = numOfCampaigns == 1;
        }
        // Out-of-range counts are reported but not fatal: load(0) reports an error and asks for 1,
        // load(7) reports an error and asks for 5.
        if (numOfCampaigns < 1) {
            reportError(PersonaError.create(1, "numOfCampaigns should be > 0"));
            numOfCampaigns = 1;
        }
        if (numOfCampaigns > 5) {
            reportError(PersonaError.create(1, "numOfCampaigns should be <= 5"));
            numOfCampaigns = 5;
        }
        final int finalCount = numOfCampaigns;

        // These three rejections return before the loading flag is set, so a failed precondition
        // never leaves the instance stuck in the loading state.
        if (!Personaly.isInitialized()) {
            reportError(PersonaError.create(1, "You should initialize sdk first."));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            reportError(PersonaError.create(1, "placementId should not be empty."));
            return;
        }

        // A second load while one is in flight is refused with code 5 rather than queued.
        if (isLoading()) {
            reportError(PersonaError.create(5, "This ad is loading now, please wait some while"));
            return;
        }
        // The flag is set on the caller's thread before the task is queued, so a call made right
        // after this one already sees it.
        setLoading(true);

        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    // Runs on the TaskExecutor thread, so listener callbacks below are posted to
                    // the main looper and never called directly from here.
                    if (NetworkUtils.isNetworkAvailable(Personaly.getContext())) {

                        if (!PersonaEngine.getInstance().hasToken()) {
                            setLoading(false);
                            reportError(PersonaError.create(1, "You should initialize sdk first."));
                            return;
                        }

                        final Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                NativeAdListener listener = getListener();

                                if (listener != null) {
                                    listener.onAdStartLoading();
                                }

                            }
                        });

                        // The outcome post is queued after fetchNative returns and reads isLoaded
                        // at that moment, so the listener hears onAdLoaded or onAdFailed once for
                        // each load that reaches this point.
                        fetchNative(finalCount);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                final NativeAdListener listener = getListener();

                                if (listener != null) {
                                    if (isLoaded()) {
                                        listener.onAdLoaded();
                                        listener.onNativeDataSetLoaded(getNativeDataSet());
                                    } else {
                                        listener.onAdFailed(new RuntimeException("No ads available now"));
                                    }
                                }

                            }
                        });
                    } else {
                        // Without a network the loaded flag is cleared as well, so isLoaded cannot
                        // report a result from an earlier load.
                        setLoading(false);
                        setLoaded(false);
                        reportError(PersonaError.create(3, "No network"));
                    }

                } catch (Throwable e) {
                    // Any failure in the background work, including one thrown by the fetch,
                    // clears both flags and is reported as code 2.
                    setLoading(false);
                    setLoaded(false);
                    reportError(PersonaError.create(2, "loadAd", e));
                }
            }
        });
    }

    /**
     * Wraps the fetch in an AdTask: onStart resets state, doWork tries to fill mNative,
     * shouldRetry asks for another attempt while success is false, and onFinish publishes the
     * result through the loaded flag.
     */
    private void fetchNative(final int numOfCampaigns) {
        new AdTask<NativeEntity>() {

            @Override
            void onStart() {
                // Clearing mNative at the start means isReady is false for the whole fetch, even
                // if an earlier load had succeeded.
                setLoading(true);
                success = false;
                mNative = null;
            }

            @Override
            boolean shouldRetry() {
                return !success;
            }

            @Override
            void doWork() {
                // A saved entity is reused without a request. Only when none is saved is one
                // loaded from the service, and saved when it has items.
                NativeEntity nativeEntity = getEntity();

                if (nativeEntity == null) {
                    // Returning here on a null response leaves success false, so shouldRetry asks
                    // for another attempt.
                    nativeEntity = PersonaEngine.getInstance().service.loadNative(getAdId(), numOfCampaigns, creativeType, new ArrayList());
                    if (nativeEntity == null) return;
                    if (CollectionUtils.isNotEmpty(nativeEntity.items)) saveEntity(nativeEntity);
                }

                if (CollectionUtils.isNotEmpty(nativeEntity.items)) {

                    mNative = nativeEntity;

                    logMessage("Got Native entity");

                    for (NativeEntity.Item item : nativeEntity.items) {
                        // Items are cached one by one in the order received, on the same thread
                        // that runs the fetch.
                        if (preCaching) {
                            logMessage("Try to cache native ad");
                            CampaignDownloader.cache(item);
                        }
                        // Each item is stamped with this placement id so that
                        // populateNativeAdLayout can find this instance again through get.
                        item.placementId = getAdId();
                    }

                    success = true;
                }
            }

            @Override
            void onFinish() {
                // The loaded flag comes from success, so a run where every attempt found no items
                // ends with isLoaded false.
                setLoading(false);
                setLoaded(success);
                String result = isLoaded() ? "Native caching is finished" : "Native caching failed";
                logMessage(result);
            }
        }.run(3);
    }

    /**
     * Gets the instance of the ad with a given id
     *
     * @param adId id of an ad.
     * @return the instance of the ad.
     */
    public static NativeAd get(@NonNull String adId) {

        NativeAd instance;

        // A null id is stored under the empty key, so get(null) and get("") return the same
        // instance.
        adId = adId != null ? adId : "";

        if (instances.containsKey(adId))
            instance = instances.get(adId);
        else
            instance = null;

        if (instance == null) {

            // Double-checked creation: the first lookup avoids the lock, and the repeat inside the
            // lock keeps two threads from each creating and storing an instance for one id.
            synchronized (NativeAd.class) {

                if (instances.containsKey(adId))
                    instance = instances.get(adId);
                else
                    instance = null;

                if (instance == null) {
                    instance = new NativeAd();
                    instance.clearAdId(adId);
                    instances.put(adId, instance);
                }
            }
        }

        return instance;
    }

    @Override
    public NativeAd setListener(NativeAdListener listener) {
        return super.setListener(listener);
    }

    @Override
    public void reportImpressionStarted(String impressionId) {
        super.reportImpressionStarted(impressionId);
    }

    @Override
    public void reportImpressionFinished(String impressionId) {
        super.reportImpressionFinished(impressionId);
    }

    @Override
    public void reportAdClicked(String impressionId) {
        super.reportAdClicked(impressionId);
    }

    /**
     * Sets the creativeType that can be "image", "video" or "all". Default: "all". Optional.
     *
     * @param creativeType to be set.
     */
    public NativeAd setCreativeType(String creativeType) {
        // An empty or unknown value is silently ignored and the previous type is kept; a match
        // keeps its own casing, so "Video" is sent as "Video".
        if (!TextUtils.isEmpty(creativeType)) {
            if (creativeType.equalsIgnoreCase("all") ||
                    creativeType.equalsIgnoreCase("image") ||
                    creativeType.equalsIgnoreCase("video"))
                this.creativeType = creativeType;
        }
        return this;
    }

    /**
     * Sets whether native ads should be cached or not. Default value true if numOfCampaigns = 1
     * else false
     */
    public NativeAd setPreCaching(Boolean preCache) {
        // Passing null restores the default chosen by the next load call.
        this.preCaching = preCache;
        return this;
    }

    /**
     * Returns the state of PreCaching.
     *
     * @return True if the PreCaching is to be enabled, false if it should be disabled.
     */
    public boolean isPreCaching() {
        // Null, meaning not yet chosen, is reported as false.
        return preCaching == null ? false : preCaching;
    }

    final public NativeEntity getNativeData() {
        return mNative;
    }

    /**
     * Helper method to retrieve data set.
     */
    final public List<NativeDataSet> getNativeDataSet() {
        // The field is read once into a local so that the null check and the copy both see the
        // same entity. The result is a new list on each call, empty when nothing is loaded.
        NativeEntity nativeEntity = mNative;
        List<NativeDataSet> nativeDataSets = new ArrayList<>();
        if (nativeEntity != null && CollectionUtils.isNotEmpty(nativeEntity.items)) {
            nativeDataSets.addAll(nativeEntity.items);
        }
        return nativeDataSets;
    }

    @Override
    public boolean isReady() {
        // mNative is only ever set to an entity with items, so this also implies at least one item
        // is available.
        return Personaly.isInitialized() && !TextUtils.isEmpty(getAdId()) && mNative != null;
    }

    public void openGooglePlayById(NativeDataSet dataSet) {
        openGooglePlayById(dataSet.getAppId(), dataSet.getTrackingUrl());
    }

    public void openGooglePlayById(@NonNull String appId, @NonNull String trackingUrl) {
        // Checks run in a fixed order and stop at the first failure: network (3), ad id (1),
        // already showing (5), not ready (4).
        if (!NetworkUtils.isNetworkAvailable(Personaly.getContext())) {
            reportError(PersonaError.create(3, "No network"));
        } else {
            if (TextUtils.isEmpty(getAdId())) {
                reportError(PersonaError.create(1, "placementId should not be empty."));
            } else if (isShowing()) {
                reportError(PersonaError.create(5, "Advertise already has been showed"));
            } else if (!isReady()) {
                reportError(PersonaError.create(4, "No ads available now"));
            } else {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an activity.
                Intent intent = new Intent(Personaly.getContext(), NativeAdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("placementId", getAdId());
                intent.putExtra("appId", appId);
                intent.putExtra("trackingUrl", trackingUrl);
                logMessage("Starting Native activity");
                Personaly.getContext().startActivity(intent);
            }
        }
    }

    final NativeEntity grantReward() {
        return mNative;
    }

    /**
     * Populates provided View object with data from specified DataSet.
     *
     * @param nativeAdLayout  - instance that will be populated with data.
     * @param nativeDataSet - data set that contains a data that should be used for populating.
     */
    @UiThread
    public static void populateNativeAdLayout(@NonNull final NativeAdLayout nativeAdLayout,
                                              @NonNull final NativeDataSet nativeDataSet) {

        // Binding needs the concrete NativeEntity.Item and a layout that is also a View, because
        // the item is cast for caching and the layout for its view tree.
        if (nativeDataSet == null || !nativeDataSet.hasData()
                || !(nativeDataSet instanceof NativeEntity.Item)
                || nativeAdLayout == null || !(nativeAdLayout instanceof View))
            return;

        // The instance is found through the placement id stamped on the item during fetch; an item
        // with no id maps to the empty-key instance.
        final NativeAd nativeAd = get(nativeDataSet.getPlacementId());

        // A pre-cached item is bound at once on the calling UI thread; any other item has its
        // assets downloaded first in the background.
        if (nativeDataSet.isPreCached()) {
            bindLayout(nativeAdLayout, nativeDataSet);
        } else {

            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        CampaignDownloader.cache((NativeEntity.Item) nativeDataSet);
                        // Binding touches views, so it is posted back to the main looper after
                        // caching ends.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bindLayout(nativeAdLayout, nativeDataSet);
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // A failed download is reported through the ad instance, and the layout is
                        // then left unbound.
                        nativeAd.reportError(PersonaError.create(2, "loadAd", e));
                    }
                }
            });
        }
    }

    private static void bindLayout(@NonNull final NativeAdLayout nativeAdLayout,
                                   @NonNull final NativeDataSet nativeDataSet) {

        // The same guard repeats because bindLayout also runs later from a posted runnable, not
        // only directly after the first check.
        if (nativeDataSet == null || !nativeDataSet.hasData()
                || !(nativeDataSet instanceof NativeEntity.Item)
                || nativeAdLayout == null || !(nativeAdLayout instanceof View))
            return;

        final NativeAd nativeAd = get(nativeDataSet.getPlacementId());

        try {
            TextView titleTextView = nativeAdLayout.getTitleTextView();
            TextView descriptionTextView = nativeAdLayout.getDescriptionTextView();
            ImageView iconImageView = nativeAdLayout.getIconImageView();

            MediaView mediaView = nativeAdLayout.getMediaView();
            RatingBar ratingBar = nativeAdLayout.getRatingBar();
            TextView reviewsTextView = nativeAdLayout.getReviewsTextView();
            View ctaButton = nativeAdLayout.getCallToActionView();

            TextView appDeveloperTextView = nativeAdLayout.getAppDeveloperTextView();

            NativeAdConfig nativeAdConfig = nativeAdLayout.getNativeAdConfig();

            // This cast is backed by the instanceof check above.
            final View view = (View) nativeAdLayout;

            View privacyPolicyView = nativeAdLayout.getPrivacyPolicyView();

            if (titleTextView != null) {
                titleTextView.setText(nativeDataSet.getAppName());
            }

            if (descriptionTextView != null) {
                descriptionTextView.setText(nativeDataSet.getAppDescription());
            }

            if (appDeveloperTextView != null) {
                appDeveloperTextView.setText(nativeDataSet.getAppDeveloper());
            }

            if (iconImageView != null) {
                // Icon errors are caught here so that a bad image file does not stop the remaining
                // views from being filled.
                try {
                    ImageUtils.setImage(iconImageView, iconImageView, nativeDataSet.getIconFilePath());
                } catch (Throwable throwable) {
                    nativeAd.reportError(PersonaError.create(2,
                            "Error on populating native view with data set", throwable));
                    PersonaEngine.getInstance().service.logError(throwable, "Error on populating native view with data set");
                }
            }

            // Video playback needs both a media view and a config; when the video ends, the
            // listener and the impression-finished report are both triggered with the item's
            // impression id.
            if (mediaView != null && nativeAdConfig != null) {
                mediaView.setVideoListener(new MediaView.VideoListener() {
                    @Override
                    public void onVideoFinished() {
                        NativeAdListener listener = nativeAd.getListener();
                        if (listener != null) {
                            listener.onImpressionFinished();
                        }
                        nativeAd.reportImpressionFinished(nativeDataSet.getImpressionId());
                    }
                });
                mediaView.setData(nativeDataSet, nativeAdConfig);
                mediaView.show();
            }

            if (ratingBar != null) {
                // The star count is fixed at 5, so the item's rating is shown on a five-star
                // scale.
                ratingBar.setNumStars(5);
                ratingBar.setRating(nativeDataSet.getRating());
            }

            if (reviewsTextView != null) {
                // The review count is formatted into the R.string.p_reviews resource from the
                // view's own context.
                reviewsTextView.setText(reviewsTextView.getContext().getString(R.string.p_reviews, nativeDataSet.getReviews()));
            }

            if (ctaButton != null) {
                // A media view used as the call-to-action gets neither a click handler nor a text
                // label here.
                if (!(ctaButton instanceof MediaView)) {
                    // A click marks the item as clicked, reports the click, then goes through
                    // openGooglePlayById, whose readiness checks may still refuse to open the
                    // store.
                    ctaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((NativeEntity.Item) nativeDataSet).clicked = true;
                            nativeAd.reportAdClicked(nativeDataSet.getImpressionId());
                            nativeAd.openGooglePlayById(nativeDataSet);
                        }
                    });
                    if (ctaButton instanceof TextView) {
                        ((TextView) ctaButton).setText(nativeDataSet.getCTA());
                    }
                }
            }

            // The impression start is reported on the first layout pass after binding, and the
            // listener removes itself so later layout passes do not report again.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    nativeAd.reportImpressionStarted(nativeDataSet.getImpressionId());
                    final NativeAdListener listener = nativeAd.getListener();
                    if (listener != null) {
                        listener.onImpressionStarted();
                        listener.onAdShowed();
                    }
                    // removeOnGlobalLayoutListener exists from API 16; older versions use the
                    // older method name.
                    if (Build.VERSION.SDK_INT > 15) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

            if (privacyPolicyView != null) {
                // Privacy-view errors are caught on their own so a bad path or URL does not skip
                // the populated callback below.
                try {
                    String privacyPolicyPath = nativeDataSet.getPrivacyPolicyFilePath();
                    if (!TextUtils.isEmpty(privacyPolicyPath)) {
                        // The stored value is parsed as a URI and only its path part is used to
                        // load the drawable file.
                        Drawable drawable = Drawable.createFromPath(Uri.parse(privacyPolicyPath).getPath());
                        ImageUtils.setBackground(privacyPolicyView, drawable);
                    }
                    final String url = nativeDataSet.getPrivacyPolicyUrl();
                    if (!TextUtils.isEmpty(url)) {
                        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UrlUtils.openUrl(v.getContext(), url);
                            }
                        });
                    }
                } catch (Throwable throwable) {
                    nativeAd.reportError(PersonaError.create(2,
                            "Error on populating native view with data set", throwable));
                    PersonaEngine.getInstance().service.logError(throwable, "Error on populating native view with data set");
                }
            }

            // Reached only when no exception reached the outer catch, so a layout that failed
            // part-way through is not reported as populated.
            NativeAdListener listener = nativeAd.getListener();

            if (listener != null) {
                listener.onNativeAdLayoutPopulated(nativeAdLayout);
            }

        } catch (Throwable e) {
            nativeAd.reportError(PersonaError.create(2,
                    "Error on populating native view with data set", e));
        }
    }

    @Override
    protected void dispose() {
        // Base state is disposed first, then the loaded entity is dropped; any failure is only
        // printed.
        try {
            logMessage("Clear Native CACHE");
            super.dispose();
            mNative = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Scraps the instance of NativeAd with a given id
     *
     * @param adId id of an ad.
     */
    public static void dispose(@NonNull String adId) {

        // An empty id is ignored here, even though get maps null ids to the empty key.
        if (TextUtils.isEmpty(adId)) {
            return;
        }

        NativeAd instance;

        if (instances.containsKey(adId))
            instance = instances.get(adId);
        else
            instance = null;

        // An instance that is still loading is neither disposed nor removed, so calling this
        // during a load has no effect.
        if (instance != null && !instance.isLoading()) {
            instance.dispose();
            instances.remove(adId);
            Logger2.log("NativeAd", "disposed");
        }
    }
}
