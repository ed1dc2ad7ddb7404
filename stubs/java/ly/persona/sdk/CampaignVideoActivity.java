// Stand-in for the Persona.ly SDK's campaign screen: shows a CampaignAd's current cached campaign; its placeholder media
// plays to its end at once, so the screen reports the impression started, then finished (a reward where the service
// grants one); closing it ends the campaign.
package ly.persona.sdk;

import android.os.Bundle;
import android.widget.RelativeLayout;

public class CampaignVideoActivity extends AdActivity<CampaignAd> {
    @Override
    protected CampaignAd getAd() {
        if (ad == null) ad = CampaignAd.get(getIntent().getStringExtra("CampaignAd"));
        return ad;
    }

    @Override
    protected void configure() {
        if (!getAd().isReady()) finish();
    }

    @Override
    protected void setupViews(RelativeLayout rootLayout, Bundle savedInstanceState) {
        super.setupViews(rootLayout, savedInstanceState);
        CampaignEntity.CampaignItem campaign = getAd().CACHE.getCurrent();
        if (campaign == null) return;
        String impression = campaign.getImpression() == null ? null : campaign.getImpression().getImpressionId();
        getAd().reportImpressionStarted(impression);
        campaign.completed = true;
        getAd().reportImpressionFinished(impression);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAd().onActivityFinished();
    }
}
