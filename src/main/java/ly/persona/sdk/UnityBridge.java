/*
 * Static entry points that a Unity game calls to drive the SDK, with results sent back through
 * UnitySendMessage to a named game object. Most calling methods return at once when the
 * UnityPlayer class cannot be loaded. For each ad type, the instance comes from that type's
 * get(placementId). Server parameters may be parsed from a JSON string first, and a listener turns
 * SDK callbacks into JSON strings before the ad is loaded or shown. UnitySendMessage calls methods
 * by name on that game object, so each callback name string must match a method there.
 */
package ly.persona.sdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JsonUtils;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;

import org.json.JSONObject;

/**
 * This class sends sdk initialization status and ad callbacks to unity,
 * if initialization will be success it sets listeners for active
 * campaign placements
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class UnityBridge {

    // The user config is applied before Personaly.init, so the SDK starts with it. On success,
    // ConfigureSuccess is sent with an empty payload. Listeners are then attached to cached
    // campaign placements.
    public static void init(final String objectName, String publisherKey, String configJson) {
        if (!isUnityPresent()) return;

        setConfig(configJson);

        // The application context of Unity's current activity is passed in, not the activity
        // itself.
        Personaly.init(UnityPlayer.currentActivity.getApplicationContext(), publisherKey, new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                sendUnityMessage(objectName, "ConfigureSuccess", "");
                if (CampaignCache.hasCampaigns()) {
                    preCacheAds(objectName);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Init failures are sent as ConfigureFailure with errorToJson output, which has no
                // placementId key.
                String jsonError = errorToJson(throwable);
                sendUnityMessage(objectName, "ConfigureFailure", jsonError);
            }
        });
    }

    // Only video_interstitial and rewarded_video placements get a campaign listener; every other
    // type is skipped. No load is started here. Any exception is passed to the engine cache's
    // report instead of going up to Unity.
    private static void preCacheAds(String objectName) {
        try {
            List<Initialization.Placement> placements = PersonaEngine.getInstance().getPlacements();
            if (CollectionUtils.isNotEmpty(placements)) {
                for (Initialization.Placement p : placements) {
                    switch (p.type) {
                        case "app_wall":
                            break;
                        case "video_interstitial":
                        case "rewarded_video":
                            CampaignAd.get(p.id).setListener(createCampaignListener(objectName, p.id));
                            break;
                        case "native_ad":
                            break;
                        default:
                            break;

                    }
                }
            }
        } catch (Throwable t) {
            PersonaEngine.getInstance().cache.report(t, "Can't preCache ads after initialization");
        }
    }

    /**
     * @param configJson json with dateOfBirth, gender, age and userId
     */
    public static void setConfig(String configJson) {
        // org.json optString returns "" and optInt returns 0 for missing keys. A config without,
        // say, "age" therefore sets age to 0 rather than leaving it. Only the JSONObject
        // constructor can throw here, so either all four setters run or none do.
        try {
            if (!TextUtils.isEmpty(configJson)) {
                JSONObject json = new JSONObject(configJson);
                String dateOfBirth = json.optString("dateOfBirth");
                String gender = json.optString("gender");
                Integer age = json.optInt("age");
                String userId = json.optString("userId");

                Personaly.CONFIG.setDateOfBirth(dateOfBirth);
                Personaly.CONFIG.setGender(gender);
                Personaly.CONFIG.setAge(age);
                Personaly.CONFIG.setUserId(userId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void setAutoCaching(boolean value) {
        Personaly.setAutoCaching(value);
    }

    public static boolean isInitialized() {
        return Personaly.isInitialized();
    }

    public static void appWallShow(String objectName, String placementId) {
        appWallShow(objectName, placementId, null);
    }

    /**
     * Setup server parameters before request, if there are any
     */
    @SuppressWarnings("ConstantConditions")
    public static void appWallShow(final String objectName, final String placementId, String jsonParams) {
        // Each call attaches a new listener bound to this objectName. Close and failure callbacks
        // then go to the object named in the most recent call.
        if (!isUnityPresent()) return;

        // parseServerParams returns null for empty or malformed JSON, and that null goes to
        // setServerParams as it is.
        Map<String, String> serverParams = parseServerParams(jsonParams);
        AppWallAd.get(placementId).setServerParams(serverParams).setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                String json = placementToJson(placementId);
                sendUnityMessage(objectName, "CloseAppWallCallback", json);
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                String json = errorToJsonWithPlacement(throwable, placementId);
                sendUnityMessage(objectName, "FailureAppWallCallback", json);
            }

        }).show();
    }

    /**
     * @param placementId id of AppWall Ad
     * @return is Shown
     */
    public static boolean appWallIsShowing(String placementId) {
        return AppWallAd.get(placementId).isShowing();
    }

    /**
     * @param placementId id of AppWall Ad
     * @return is Ready to show
     */
    public static boolean appWallIsReady(String placementId) {
        return AppWallAd.get(placementId).isReady();
    }

    public static void campaignLoad(String objectName, String placementId) {
        if (!isUnityPresent()) return;

        // This replaces any listener attached by preCacheAds with one built the same way for this
        // objectName.
        CampaignAd.get(placementId).setListener(createCampaignListener(objectName, placementId)).load();
    }

    /**
     * creates Listener for Video and interstitial ads
     */
    private static AdListener createCampaignListener(final String objectName, final String placementId) {
        // Only load, close, failure and reward events are forwarded, so other AdListener callbacks
        // never reach Unity.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                String json = placementToJson(placementId);
                sendUnityMessage(objectName, "PrecacheCampaignCallback", json);
            }

            @Override
            public void onAdClosed() {
                String json = placementToJson(placementId);
                sendUnityMessage(objectName, "CloseCampaignCallback", json);
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                String json = errorToJsonWithPlacement(throwable, placementId);
                sendUnityMessage(objectName, "FailureCampaignCallback", json);
            }

            @Override
            public void onAdRewarded(Impression impression) {
                // rewardToJson adds "amount" only when the impression is non-null, for example
                // {"placementId":"p1","amount":10}.
                String json = rewardToJson(placementId, impression);
                sendUnityMessage(objectName, "DidReceiveRewardCampaignCallback", json);
            }

        };
    }

    public static void campaignShow(String placementId) {
        campaignShow(placementId, null);
    }

    @SuppressWarnings("ConstantConditions")
    public static void campaignShow(String placementId, String jsonParams) {
        if (!isUnityPresent()) return;

        Map<String, String> serverParams = parseServerParams(jsonParams);
        // No listener is set here, so show results go to whichever listener campaignLoad or
        // preCacheAds attached last.
        CampaignAd.get(placementId).setServerParams(serverParams).show();
    }

    /**
     * asks whether the campaign can be viewed and reports the answer to unity
     */
    public static void campaignCanView(final String objectName, final String placementId) {
        if (!isUnityPresent()) return;

        // The answer arrives through the callback and is sent as CanViewCampaignCallback, for
        // example {"placementId":"p1","canView":true}.
        CampaignAd.get(placementId).canView(new CanViewCallback() {
            @Override
            public void canView(boolean b) {
                String json = canViewToJson(placementId, b);
                sendUnityMessage(objectName, "CanViewCampaignCallback", json);
            }
        });
    }

    public static boolean campaignIsShowing(String placementId) {
        return CampaignAd.get(placementId).isShowing();
    }

    public static boolean campaignIsReady(String placementId) {
        return CampaignAd.get(placementId).isReady();
    }

    public static void offerWallShow(String objectName, String placementId) {
        offerWallShow(objectName, placementId, null);
    }

    @SuppressWarnings("ConstantConditions")
    public static void offerWallShow(final String objectName, final String placementId, String jsonParams) {
        if (!isUnityPresent()) return;

        Map<String, String> serverParams = parseServerParams(jsonParams);
        // clickId is renamed for the server. For example, {"clickId":"abc","x":"1"} becomes
        // {pub_click_id=abc, x=1}. The isNotEmpty check also covers the null map from bad JSON.
        if (CollectionUtils.isNotEmpty(serverParams) && serverParams.containsKey("clickId")) {
            serverParams.put("pub_click_id", serverParams.get("clickId"));
            serverParams.remove("clickId");
        }

        OfferWallAd.get(placementId).setServerParams(serverParams).setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                String json = placementToJson(placementId);
                sendUnityMessage(objectName, "CloseOfferWallCallback", json);
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                String json = errorToJsonWithPlacement(throwable, placementId);
                sendUnityMessage(objectName, "FailureOfferWallCallback", json);
            }

        }).show();
    }

    public static boolean offerWallIsShowing(String placementId) {
        return OfferWallAd.get(placementId).isShowing();
    }

    public static boolean offerWallIsReady(String placementId) {
        return OfferWallAd.get(placementId).isReady();
    }

    public static void popupOfferLoad(final String objectName, final String placementId) {
        if (!isUnityPresent()) return;
        // PopupOfferAd.load stores a cache key, which popupOfferShow later needs. Load errors
        // arrive through onAdFailed as FailurePopupOfferCallback.
        PopupOfferAd.get(placementId).setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The precache message carries an empty payload, unlike the other ad types, which
                // send placement JSON.
                sendUnityMessage(objectName, "PrecachePopupOfferCallback", "");
            }

            @Override
            public void onAdClosed() {
                String json = placementToJson(placementId);
                sendUnityMessage(objectName, "ClosePopupOfferCallback", json);
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                String json = errorToJsonWithPlacement(throwable, placementId);
                sendUnityMessage(objectName, "FailurePopupOfferCallback", json);
            }
        }).load();
    }

    public static void popupOfferShow(String placementId) {
        popupOfferShow(placementId, null);
    }

    @SuppressWarnings("ConstantConditions")
    public static void popupOfferShow(String placementId, String jsonParams) {
        if (!isUnityPresent()) return;

        Map<String, String> serverParams = parseServerParams(jsonParams);
        // show() reports code 4 through reportError when no successful load has produced a cache
        // key yet.
        PopupOfferAd.get(placementId).setServerParams(serverParams).show();
    }

    public static boolean popupOfferIsShowing(String placementId) {
        return PopupOfferAd.get(placementId).isShowing();
    }

    public static boolean popupOfferIsReady(String placementId) {
        return PopupOfferAd.get(placementId).isReady();
    }

    // preCaching is a boxed Boolean and is passed to setPreCaching as received, including null.
    public static void nativeLoad(final String objectName, final String placementId, Boolean preCaching, String creativeType, int adsLimit) {
        if (!isUnityPresent()) return;

        NativeAd.get(placementId)
                .setPreCaching(preCaching)
                .setCreativeType(creativeType)
                .setListener(new NativeAdListener() {
                    @Override
                    public void onNativeDataSetLoaded(List<NativeDataSet> dataSets) {
                        try {
                            // The payload is rebuilt from the ad's stored native data, not from
                            // the dataSets argument. If serialization throws, it is sent as
                            // FailureNativeCallback instead.
                            String json = NativeAd.get(placementId).getNativeData().toJson(placementId).toString();
                            sendUnityMessage(objectName, "PrecacheNativeCallback", json);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            onAdFailed(t);
                        }
                    }

                    @Override
                    public void onAdFailed(Throwable throwable) {
                        String json = errorToJsonWithPlacement(throwable, placementId);
                        sendUnityMessage(objectName, "FailureNativeCallback", json);
                    }
                })
                .load(adsLimit);
    }

    public static void reportNativeAdImpressionStarted(String placementId, String impressionsUrl) {
        if (!isUnityPresent()) return;

        // Impression, click and viewed reports take the tracking URL straight from the Unity
        // caller.
        NativeAd.get(placementId).reportImpressionStarted(impressionsUrl);
    }

    public static void reportNativeAdClicked(String placementId, String clicksUrl) {
        reportNativeAdClicked(placementId, clicksUrl, null);
    }

    @SuppressWarnings("ConstantConditions")
    public static void reportNativeAdClicked(String placementId, String clicksUrl, String jsonParams) {
        if (!isUnityPresent()) return;

        Map<String, String> serverParams = parseServerParams(jsonParams);
        // Server params are set on the shared NativeAd instance before the click is reported, so
        // they also stay in place for later calls.
        NativeAd.get(placementId).setServerParams(serverParams).reportAdClicked(clicksUrl);
    }

    public static void openGooglePlayById(String placementId, @NonNull String storeId,
                                          @NonNull String storeUrl) {
        if (!isUnityPresent()) return;

        NativeAd.get(placementId).openGooglePlayById(storeId, storeUrl);
    }

    public static void reportNativeAdImpressionFinished(String placementId, String viewedUrl) {
        if (!isUnityPresent()) return;

        NativeAd.get(placementId).reportImpressionFinished(viewedUrl);
    }

    /**
     * @return true if unity is present
     */
    static boolean isUnityPresent() {
        // This is checked on every bridge call by loading UnityPlayer by name. When the class is
        // absent, the exception is printed and false is returned.
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    // UnitySendMessage calls methodName on the game object named objectName, with status as the
    // string argument.
    private static void sendUnityMessage(String objectName, String methodName, String status) {
        UnityPlayer.UnitySendMessage(objectName, methodName, status);
    }

    /**
     * creates JSONObject representation of @param throwable
     */
    private static String errorToJson(Throwable throwable) {
        JSONObject json = new JSONObject();
        try {
            // A PersonaError yields both errorCode and errorMessage. Any other throwable yields
            // only errorMessage from toString(). For example, RuntimeException("No ads available
            // now") becomes {"errorMessage":"java.lang.RuntimeException: No ads available now"}.
            if (throwable instanceof PersonaError) {
                PersonaError pe = (PersonaError) throwable;
                json.put("errorCode", pe.getErrorCode());
                json.put("errorMessage", pe.getMessage());
            } else {
                json.put("errorMessage", throwable.toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    /**
     * creates JSONObject representation of @param throwable, plus placementId if any
     */
    private static String errorToJsonWithPlacement(Throwable throwable, String placementId) {
        JSONObject json = new JSONObject();
        try {
            if (throwable instanceof PersonaError) {
                PersonaError pe = (PersonaError) throwable;
                json.put("errorCode", pe.getErrorCode());
                json.put("errorMessage", pe.getMessage());
                // With org.json, put with a null value removes the key, so a null placementId
                // leaves no placementId field.
                json.put("placementId", placementId);
            } else {
                json.put("errorMessage", throwable.toString());
                json.put("placementId", placementId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    /**
     * creates JSONObject from Placement id
     */
    private static String placementToJson(String placementId) {
        JSONObject json = new JSONObject();
        try {
            // A null placementId leaves an empty object "{}", because org.json put drops null
            // values.
            json.put("placementId", placementId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    /**
     * creates JSONObject from Placement id plus boolean value
     */
    private static String canViewToJson(String placementId, boolean canView) {
        JSONObject json = new JSONObject();
        try {
            json.put("placementId", placementId);
            json.put("canView", canView);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    private static String rewardToJson(String placementId, Impression impression) {
        JSONObject json = new JSONObject();
        try {
            json.put("placementId", placementId);
            if (impression != null) {
                json.put("amount", impression.getRewardedAmount());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    // Returns null, not an empty map, for null, empty or malformed JSON. The exception is printed
    // and not passed on.
    private static Map<String, String> parseServerParams(String jsonParams) {
        Map<String, String> serverParams = null;
        try {
            if (!TextUtils.isEmpty(jsonParams)) {
                JSONObject params = new JSONObject(jsonParams);
                serverParams = JsonUtils.toMap(params);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return serverParams;
    }


}
