// Stand-in for the Persona.ly SDK's NativeEntity: the native ads a placement returned.
package ly.persona.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.NativeDataSet;

final class NativeEntity {
    final List<Item> items = new ArrayList<>();

    /** The ads as JSON for UnityBridge (which reads it through a NativeAd.getNativeData() the first commit lacks). */
    JSONObject toJson(String placementId) throws JSONException {
        JSONArray ads = new JSONArray();
        for (Item i : items)
            ads.put(new JSONObject().put("appId", i.appId).put("appName", i.appName).put("description", i.description)
                    .put("cta", i.cta).put("iconPath", i.iconPath).put("impressionId", i.impressionId).put("trackingUrl", i.trackingUrl));
        return new JSONObject().put("placementId", placementId).put("ads", ads);
    }

    static final class Item implements NativeDataSet {
        String appId, trackingUrl, appName, description, developer, cta, iconPath, impressionId, placementId, privacyPath, privacyUrl;
        float rating;
        int reviews;
        boolean preCached, clicked;

        @Override public String getAppId() { return appId; }
        @Override public String getTrackingUrl() { return trackingUrl; }
        @Override public String getAppName() { return appName; }
        @Override public String getAppDescription() { return description; }
        @Override public String getAppDeveloper() { return developer; }
        @Override public String getCTA() { return cta; }
        @Override public String getIconFilePath() { return iconPath; }
        @Override public String getImpressionId() { return impressionId; }
        @Override public String getPlacementId() { return placementId; }
        @Override public String getPrivacyPolicyFilePath() { return privacyPath; }
        @Override public String getPrivacyPolicyUrl() { return privacyUrl; }
        @Override public float getRating() { return rating; }
        @Override public int getReviews() { return reviews; }
        @Override public boolean hasData() { return appName != null; }
        @Override public boolean isPreCached() { return preCached; }
    }
}
