// Stand-in for the Persona.ly SDK's PopupOffer: a popup ad with its reward and click links.
package ly.persona.sdk;

final class PopupOffer {
    static final class Ad {
        String url;

        String getUrl() { return url; }
    }

    Ad ad;
    String rewardUrl, clickUrl;

    static boolean isValid(PopupOffer offer) { return offer != null && offer.ad != null; }
}
