// Stand-in for the Persona.ly SDK's CampaignEntity: the campaigns a placement returned.
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import ly.persona.sdk.model.Impression;

final class CampaignEntity {
    final SparseArray<CampaignItem> campaigns = new SparseArray<>();

    static boolean isValid(CampaignItem item) { return item != null && !TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.type); }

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
