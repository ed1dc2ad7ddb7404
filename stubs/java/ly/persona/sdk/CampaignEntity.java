// Stand-in for the Persona.ly SDK's CampaignEntity: the campaigns a placement returned.
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import ly.persona.sdk.model.Impression;

final class CampaignEntity {
    final SparseArray<CampaignItem> campaigns = new SparseArray<>();

    static boolean isValid(CampaignItem item) { return item != null && !TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.type); }

    /** {"campaigns": [{id, type, clickUrl, orientation, videoUrl | assetUrl, rewardUrl, rewarded, impression: {…}}]} */
    static CampaignEntity parse(JSONObject json) {
        CampaignEntity e = new CampaignEntity();
        JSONArray a = json.optJSONArray("campaigns");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i), imp = o.optJSONObject("impression");
            CampaignItem c = new CampaignItem();
            c.id = o.optString("id");
            c.type = o.optString("type");
            c.clickUrl = o.optString("clickUrl", null);
            c.orientation = o.optString("orientation", null);
            c.videoUrl = o.optString("videoUrl", null);
            c.assetUrl = o.optString("assetUrl", null);
            c.rewardUrl = o.optString("rewardUrl", null);
            c.rewarded = o.optBoolean("rewarded");
            if (imp != null)
                c.impression = new Impression(imp.optString("impressionId"), imp.optString("type"), imp.optString("rewardMethod"),
                        imp.optString("adUnitType"), imp.optInt("rewardedAmount"));
            e.campaigns.put(i, c);
        }
        return e;
    }

    static final class CampaignItem {
        String id, type, clickUrl, orientation, videoUrl, videoPath, assetUrl, playableUrl, rewardUrl;
        Impression impression;
        boolean rewarded, completed, shown;

        boolean isVideo() { return "rewardedVideo".equals(type); }
        String getVideoUrl() { return videoUrl; }
        String getVideoPath() { return videoPath; }
        String getAssetUrl() { return assetUrl; }
        String getPlayableUrl() { return playableUrl; }
        String getRewardUrl() { return rewardUrl; }
        Impression getImpression() { return impression; }
        boolean isRewarded() { return rewarded; }
        boolean isCompleted() { return completed; }
        void setShown(boolean shown) { this.shown = shown; }
    }
}
