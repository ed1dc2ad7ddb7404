/*
 * Keeps one campaign ad per placement id and owns its CampaignCache. load validates state and
 * then, on a worker thread, asks the API for up to three campaigns not yet cached. It downloads
 * each one's video or playable asset through addEntry and posts listener callbacks to the main
 * thread. show launches the video or playable activity for the cache's current campaign, which
 * also supplies URLs and rewards while showing. When the activity finishes, that campaign is
 * removed, and after an impression another may be preloaded. dispose cancels named tasks and
 * clears the cache.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.TaskExecutor;
import ly.persona.sdk.util.UriUtils;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.PersonaError;

public class CampaignAd extends TrackedAd<CampaignAd, AdListener> {

    /**
     * Shared registry keyed by placement id; a null id is stored under the empty string.
     */
    private static final Map<String, CampaignAd> instances =
            Collections.synchronizedMap(new HashMap<String, CampaignAd>());

    /**
     * Get CampaignAd instance
     * @param placementId The Campaign ad waterfall placement id.
     */
    public static CampaignAd get(@NonNull String placementId) {
        if(placementId == null)
            placementId = "";

        // Double-checked lookup: the second read under the class lock keeps two threads from
        // creating two instances for the same id.
        CampaignAd ad = instances.containsKey(placementId) ? instances.get(placementId) : null;
        if(ad == null)
            synchronized (CampaignAd.class) {
                ad = instances.containsKey(placementId) ? instances.get(placementId) : null;
                if(ad == null) {
                    ad = new CampaignAd();
                    ad.clearAdId(placementId);
                    instances.put(placementId, ad);
                }
            }

        return ad;
    }

    /**
     * Cache of downloaded campaigns; its current entry is what show, getUrl, rewards and click
     * tracking use.
     */
    @VisibleForTesting
    protected final CampaignCache CACHE = new CampaignCache();

    @VisibleForTesting
    protected CampaignAd() {
    }

    @Override
    public void load() {
        // The public load always asks for a single campaign.
        load(1);
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void load(final int numOfCampaigns) {
        // The valid range is 1 to 3 inclusive. For example, 0 or 4 reports error code 1 and
        // nothing is fetched.
        if(numOfCampaigns < 1 || numOfCampaigns > 3) {
            reportError(PersonaError.create(1, "numOfCampaigns should be: 0 < numOfCampaigns <= 3"));
            return;
        }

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

        // When the cache has no free slot, loading is refused with code 121, and the message asks
        // the caller to show a cached ad first.
        if(!CACHE.hasFreeSlot()) {
            reportError(PersonaError.create(121, "Please show an cached ad in order to load more"));
            return;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetworkUtils.isConnected(Personaly.getContext())) {
                        if (!PersonaEngine.getInstance().isInitialized()) {
                            reportError(PersonaError.create(1, "You should initialize sdk first."));
                            return;
                        }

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

                        // Cache the waiting campaign(s)
                        cacheCampaigns(numOfCampaigns);

                        mainUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    if (isLoaded()) {
                                        adListener.onAdLoaded();
                                    } else {
                                        adListener.onAdFailed(new RuntimeException("No ads available now"));
                                    }
                                }
                            }
                        });
                    } else {
                        // Both failure paths reset the loading and loaded flags before reporting,
                        // so a later load is not stopped by the isLoading check.
                        setLoading(false);
                        setLoaded(false);
                        reportError(PersonaError.create(3, "No network"));
                    }
                } catch (Throwable e) {
                    setLoading(false);
                    setLoaded(false);
                    reportError(PersonaError.create(2, "loadAd", e));
                }
            }
        });
    }

    private void cacheCampaigns(final int numOfCampaigns) {
        new AdTask<CampaignEntity>() {
            @Override
            void onPreExecute() {
                setLoading(true);
                // success is reset at the start of each run, and needsRetry reports true while it
                // is false.
                success = false;
            }

            @Override
            boolean needsRetry() {
                return !success;
            }

            @Override
            void doWork() {
                // An entity kept earlier with setData is reused, so a repeated run downloads again
                // without asking the API again. The request excludes ids already in CACHE, and a
                // null answer returns early, leaving success false.
                CampaignEntity entity = getData();
                if(entity == null) {
                    entity = PersonaEngine.getInstance().api.getCampaigns(getAdId(), numOfCampaigns, CACHE.getCachedIds());
                    if(entity == null)
                        return;
                    setData(entity);
                }

                if(CollectionUtils.isNotEmpty(entity.campaigns)) {
                    logMessage("Got Campaign entity");

                    // Download campaign(s)
                    final int size = entity.campaigns.size();
                    // Campaigns are added in index order and the loop stops at the first failure,
                    // so success is true only when every one was cached. An empty campaign list
                    // also leaves success false.
                    for(int i = 0; i < size; i ++) {
                        CampaignEntity.CampaignItem campaign = entity.campaigns.valueAt(i);
                        String message = campaign.isVideo() ? "Try to cache campaign video" : "Try to cache campaign playable html";
                        logMessage(message);
                        success = addEntry(campaign);
                        if(!success)
                            break;
                    }

                }
            }

            @Override
            void onPostExecute() {
                setLoading(false);
                setLoaded(success);

                String result = isLoaded() ? "Campaign caching is finished" : "Campaign caching failed";
                logMessage(result);

                // The alarm receiver is scheduled with true when caching failed and with false
                // when it succeeded.
                CampaignAlarmReceiver.schedule(!success);
            }
        }.execute(3);
    }

    /**
     * Add Campaign entry to cache
     * @param entry The Campaign entry
     * @return <code>true</code> if the campaign has been added in the cache successful;
     * <code>false</code> if anything else
     */
    @VisibleForTesting
    protected boolean addEntry(CampaignEntity.CampaignItem entry) {
        boolean loaded = false;

        // Invalid entries return false. An entry already in CACHE counts as loaded with no further
        // work, and one that CACHE.isStored reports is only added. Otherwise its asset is
        // downloaded by type, and any type other than "rewardedVideo" or "playable" stays
        // unloaded.
        if(CampaignEntity.isValid(entry)) {
            loaded = CACHE.contains(entry);
            if (!loaded) {
                loaded = CACHE.isStored(entry);
                if(loaded)
                    CACHE.add(entry);
                else {
                    // Try to download entry asset and save to cache
                    switch (entry.type) {
                        case "rewardedVideo":
                            loaded = downloadVideo(entry);
                            break;
                        case "playable":
                            loaded = downloadPlayable(entry);
                            break;
                    }

                    if (loaded) {
                        // Only a successful download is stored and added, so a failed one leaves
                        // the cache unchanged.
                        CACHE.store(entry);
                        CACHE.add(entry);
                    }
                }
            }
        }

        return loaded;
    }

    /**
     * Thin wrappers around CampaignDownloader, kept as overridable methods for testing.
     */
    @VisibleForTesting
    protected boolean downloadPlayable(CampaignEntity.CampaignItem entry) {
        return CampaignDownloader.downloadPlayable(entry);
    }

    @VisibleForTesting
    protected boolean downloadVideo(CampaignEntity.CampaignItem entry) {
        return CampaignDownloader.downloadVideo(entry);
    }

    @Override
    String getClickUrl() {
        return CACHE.getCurrent() != null ? CACHE.getCurrent().clickUrl : null;
    }

    @Override
    protected void justRewardUser() {
        // The listener gets onAdRewarded only when the current campaign is both rewarded and
        // completed; otherwise nothing happens.
        if (CACHE.getCurrent() != null && CACHE.getCurrent().isRewarded() &&
                CACHE.getCurrent().isCompleted()) {
            Impression rewardUser = CACHE.getCurrent().getImpression();
            logMessage("User rewarded: " + rewardUser.toString());

            AdListener listener = getListener();
            if(listener != null)
                listener.onAdRewarded(rewardUser);
        }
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    public void canView(final CanViewCallback callback) {
        // A null callback means nothing is requested. The task name "CAN_VIEW_" plus the placement
        // id matches the one cancelled in dispose. The API answer is delivered on the main thread,
        // while errors go to reportError instead of the callback.
        if(callback != null)
            TaskExecutor.execute(new TaskExecutor.Task("CAN_VIEW_" + getAdId(), 0, "") {
                @Override
                public void perform() {
                    try {
                        if (NetworkUtils.isConnected(Personaly.getContext())) {
                            final boolean canView = PersonaEngine.getInstance().api.canView(getAdId());
                            Logger2.debug("canView: " + canView);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.canView(canView);
                                }
                            });
                        } else
                            reportError(PersonaError.create(3, "No network"));
                    } catch (Throwable e) {
                        reportError(PersonaError.create(2, e));
                    }
                }
            });
    }

    @Override
    String getUrl() {
        String url = null;
        // Null unless ready; video campaigns return their video URL and others return their asset
        // URL.
        if(isReady()) {
            CampaignEntity.CampaignItem campaign = CACHE.getCurrent();
            if(campaign.isVideo()) {
                url = campaign.getVideoUrl();
            } else {
                url = campaign.getAssetUrl();
            }
        }
        return url;
    }

    String grantReward() {
        // Like getPlayableUrl below, this is null when not ready, which also covers an empty
        // cache.
        return isReady() ? CACHE.getCurrent().getRewardUrl() : null;
    }

    String getPlayableUrl() {
        return isReady() ? CACHE.getCurrent().getPlayableUrl() : null;
    }

    boolean isVideo() {
        return CACHE.getCurrent() != null && CACHE.getCurrent().isVideo();
    }

    Uri getVideoUri() {
        String urlString = CACHE.getCurrent() != null ? CACHE.getCurrent().getVideoPath() : null;
        // Null unless the ad is ready and the current campaign has a non-empty video path.
        return isReady() && !TextUtils.isEmpty(urlString) ? UriUtils.toUri(urlString) : null;
    }

    boolean isRewarded() {
        return CACHE.getCurrent() != null && CACHE.getCurrent().isRewarded();
    }

    boolean isNotRewarded() {
        return !isRewarded();
    }

    private Class getActivityClass() {
        // Non-video campaigns open CampaignPlayableActivity, and so does an empty cache.
        return isVideo() ? CampaignVideoActivity.class : CampaignPlayableActivity.class;
    }

    @Override
    void setShowing(boolean showing) {
        super.setShowing(showing);
        // Mark the current campaign as shown
        CampaignEntity.CampaignItem entry = CACHE.getCurrent();
        // Marks the current campaign as shown only when showing starts; ending the show changes no
        // campaign.
        if(showing && entry != null)
            entry.setShown(true);
    }

    /**
     * After an impression, a single campaign is preloaded when CampaignCache.shouldPreload allows
     * it, passing through all of load's checks.
     */
    @Override
    void afterImpression() {
        // Try to load the next Campaign
        if (CampaignCache.shouldPreload())
            load(1);
    }

    @Override
    protected void onActivityFinished() {
        // The finished campaign is removed from CACHE when its activity ends.
        CACHE.removeCurrent();
    }

    @Override
    public boolean isReady() {
        // getUrl, grantReward and getPlayableUrl rely on this check to be sure that getCurrent is
        // non-null.
        return Personaly.isInitialized() && CACHE.getCurrent() != null && !TextUtils.isEmpty(getAdId());
    }

    @Override
    public void show() {
        // Checks run in this order: network (3), empty id (1), already showing (5), not ready (4),
        // loading (5). The first failing check reports its code and stops.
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

            if (isLoading()) {
                reportError(PersonaError.create(5, "This ad is loading now, please wait some while"));
                return;
            }

            Intent intent = new Intent(Personaly.getContext(), getActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The placement id goes in the extra "CampaignAd", and the current campaign's
            // orientation goes in "ort" only when it is non-empty.
            intent.putExtra("CampaignAd", getAdId());

            String ort = CACHE.getCurrent().orientation;
            if(!TextUtils.isEmpty(ort))
                intent.putExtra("ort", ort);

            logMessage("Starting Campaign activity");
            Personaly.getContext().startActivity(intent);
        } else
            reportError(PersonaError.create(3, "No network"));
    }

    @Override
    protected void dispose() {
        try {
            logMessage("Clear Campaign CACHE");
            // Cancels the fixed-name tasks and this placement's canView task before clearing the
            // cache. Failures are printed and swallowed.
            TaskExecutor.cancel("CAMPAIGNS", true);
            TaskExecutor.cancel("IMPRESSIONS_FINISHED", true);
            TaskExecutor.cancel("IMPRESSIONS_STARTED", true);
            TaskExecutor.cancel("IMPRESSIONS_CLICK", true);
            TaskExecutor.cancel("CAN_VIEW_" + getAdId(), true);
            TaskExecutor.cancel("CAN_REWARD", true);
            super.dispose();
            CACHE.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispose CampaignAd by placementId
     * @param placementId The placement id
     */
    public static void dispose(@NonNull String placementId) {
        if(TextUtils.isEmpty(placementId))
            return;

        // Cancel background alarms
        CampaignAlarmReceiver.cancel();

        CampaignAd ad = instances.containsKey(placementId) ? instances.get(placementId) : null;
        // An instance that is loading or showing is kept. Otherwise it is disposed and removed, so
        // a later get builds a new one.
        if(ad != null && !ad.isLoading() && !ad.isShowing()) {
            ad.dispose();
            instances.remove(placementId);
            Logger2.log("CampaignAd", "disposed");
        }
    }
}
