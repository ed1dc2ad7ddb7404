/*
 * Opens a publisher offer wall: there is nothing to preload, so show checks the network, the id
 * and the ready state, then starts an activity with the ad id. getUrl builds the wall address on
 * the PERSONA host from SDK config and allowed server params. Instances are kept one per ad id, as
 * for the other ad types.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.utils.CollectionUtils;
import ly.persona.sdk.utils.UrlUtils;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.UrlMap;

/**
 * This class is used to show the offer wall advertise.
 */
public final class OfferWallAd extends BaseAd<OfferWallAd, AdListener> {

    public static final String TAG = "OfferWallAd";

    /**
     * Synchronized map of instances by ad id; get also locks on the class so that creation happens
     * only once per id.
     */
    private static final Map<String, OfferWallAd> instances =
            Collections.synchronizedMap(new HashMap<String, OfferWallAd>());

    @VisibleForTesting
    protected OfferWallAd() {
        super();
    }

    /**
     * The wall loads its own content when shown, so a load request does nothing.
     */
    @Override
    protected void load() {
    }

    @Override
    final String getUrl() {
        // The query comes from generateQueryMap; a failure while filling that map still produces a
        // URL from whatever entries were added.
        UrlBuilder urlBuilder = new UrlBuilder(Host.PERSONA, "/androidwidget/");
        urlBuilder.addParams(generateQueryMap());
        final String url = urlBuilder.build();
        Logger2.debug(TAG, url);
        return url;
    }

    @VisibleForTesting
    protected UrlMap<String, Object> generateQueryMap() {
        UrlMap<String, Object> queryMap = new UrlMap<>();
        try {
            Config config = Personaly.CONFIG;
            // The ad id is sent as the appid parameter, next to the user id, advertising id and
            // locale from the shared config.
            queryMap.put("appid", getAdId());
            queryMap.put("userid", config.getUserId());
            queryMap.put("google_aid", config.getGoogleAid());
            queryMap.put("locale", UrlUtils.getLocale(Personaly.getContext()));

            Map<String, String> serverParams = getServerParams();
            if (CollectionUtils.isNotEmpty(serverParams)) {
                String param = "pub_click_id";
                if (serverParams.containsKey(param)) {
                    String pubClickId = serverParams.get(param);
                    if (!TextUtils.isEmpty(pubClickId)) {
                        // Only a non-empty pub_click_id of at most 32 characters is forwarded; a
                        // 40-character value is dropped without an error.
                        if (pubClickId.length() <= 32) {
                            queryMap.put(param, pubClickId);
                        }
                    }
                }
            }

        } catch (Throwable throwable) {
            // Any error while building the map is only printed, and the partly filled map is
            // returned.
            throwable.printStackTrace();
        }
        return queryMap;
    }

    /**
     * Shows an offer wall in a separate activity if it is loaded.
     */
    @Override
    public void show() {
        // Checks stop at the first failure: network (3), ad id (1), already showing (5), not ready
        // (4).
        if (!NetworkUtils.isNetworkAvailable(Personaly.getContext())) {
            reportError(PersonaError.create(3, "No network"));
        } else {
            if (TextUtils.isEmpty(getAdId())) {
                reportError(PersonaError.create(1, "appId should not be empty."));
            } else if (isShowing()) {
                reportError(PersonaError.create(5, "Advertise already has been showed"));
            } else if (!isReady()) {
                reportError(PersonaError.create(4, "No ads available now"));
            } else {

                Intent intent = new Intent(Personaly.getContext(), OfferWallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The ad id travels in an extra keyed by TAG, so the activity must read it under
                // the same key.
                intent.putExtra(OfferWallAd.TAG, getAdId());
                logMessage("Starting offers activity");
                Personaly.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Gets the instance of the ad with a given id
     *
     * @param adId id of an ad.
     * @return the instance of the ad.
     */
    public static OfferWallAd get(@NonNull String adId) {
        OfferWallAd instance;
        // A null id is stored under the empty key, so get(null) and get("") share an instance.
        adId = adId != null ? adId : "";
        if (instances.containsKey(adId))
            instance = instances.get(adId);
        else
            instance = null;
        if (instance == null) {
            // Second lookup under the class lock keeps two threads from each creating an instance
            // for one id.
            synchronized (OfferWallAd.class) {
                if (instances.containsKey(adId))
                    instance = instances.get(adId);
                else
                    instance = null;
                if (instance == null) {
                    instance = new OfferWallAd();
                    instance.clearAdId(adId);
                    instances.put(adId, instance);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isReady() {
        // Adds an ad id check on top of the base readiness.
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }

    /**
     * Scraps the instance of OfferWallAd with a given id
     *
     * @param adId id of an ad.
     */
    public static void dispose(@NonNull String adId) {
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        OfferWallAd instance;
        if (instances.containsKey(adId))
            instance = instances.get(adId);
        else
            instance = null;
        // An instance that is showing is left in place; only idle ones are disposed and removed
        // from the registry.
        if (instance != null && !instance.isShowing()) {
            instance.dispose();
            instances.remove(adId);
            Logger2.log(TAG, "disposed");
        }
    }
}
