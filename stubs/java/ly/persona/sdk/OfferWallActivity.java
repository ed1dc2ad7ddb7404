// Stand-in for the Persona.ly SDK's offer wall screen: a web view on the page its ad service serves at the URL the
// SDK builds (OfferWallAd.getUrl).
package ly.persona.sdk;

public class OfferWallActivity extends AdActivity<OfferWallAd> {
    @Override
    protected OfferWallAd getAd() {
        if (ad == null) ad = OfferWallAd.get(getIntent().getStringExtra(OfferWallAd.TAG));
        return ad;
    }

    @Override
    protected void configure() {
    }
}
