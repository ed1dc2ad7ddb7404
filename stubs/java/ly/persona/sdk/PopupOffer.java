// Stand-in for the Persona.ly SDK's PopupOffer: a popup ad's page with its reward and click links.
package ly.persona.sdk;

import org.json.JSONObject;

final class PopupOffer {
    static final class Ad {
        String url;

        String getUrl() { return url; }
    }

    Ad ad;
    String rewardUrl, clickUrl;

    /** {"url": the page, "rewardUrl": …, "clickUrl": …} */
    static PopupOffer parse(JSONObject json) {
        PopupOffer p = new PopupOffer();
        p.ad = new Ad();
        p.ad.url = json.optString("url", null);
        p.rewardUrl = json.optString("rewardUrl", null);
        p.clickUrl = json.optString("clickUrl", null);
        return p;
    }

    static boolean isValid(PopupOffer offer) { return offer != null && offer.ad != null; }
}
