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

    /** {"items": [{appId, trackingUrl, appName, description, developer, cta, icon, impressionId, rating, reviews, privacyUrl}]} */
    static NativeEntity parse(JSONObject json) {
        NativeEntity e = new NativeEntity();
        JSONArray a = json.optJSONArray("items");
        for (int k = 0; a != null && k < a.length(); k++) {
            JSONObject o = a.optJSONObject(k);
            Item i = new Item();
            i.appId = o.optString("appId");
            i.trackingUrl = o.optString("trackingUrl");
            i.appName = o.optString("appName");
            i.description = o.optString("description");
            i.developer = o.optString("developer");
            i.cta = o.optString("cta");
            i.iconUrl = o.optString("icon", null);
            i.impressionId = o.optString("impressionId");
            i.rating = (float) o.optDouble("rating");
            i.reviews = o.optInt("reviews");
            i.privacyUrl = o.optString("privacyUrl", null);
            e.items.add(i);
        }
        return e;
    }

    /** The ads as JSON for UnityBridge. */
    JSONObject toJson(String placementId) throws JSONException {
        JSONArray ads = new JSONArray();
        for (Item i : items)
            ads.put(new JSONObject().put("appId", i.appId).put("appName", i.appName).put("description", i.description)
                    .put("cta", i.cta).put("iconPath", i.iconPath).put("impressionId", i.impressionId).put("trackingUrl", i.trackingUrl));
        return new JSONObject().put("placementId", placementId).put("ads", ads);
    }

    static final class Item implements NativeDataSet {
        String appId, trackingUrl, iconUrl, appName, description, developer, cta, iconPath, impressionId, placementId, privacyPath, privacyUrl;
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
