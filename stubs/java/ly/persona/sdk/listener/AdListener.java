// Stand-in for the Persona.ly SDK's AdListener: no-op callbacks that apps override.
package ly.persona.sdk.listener;

import ly.persona.sdk.model.Impression;

public class AdListener {
    public void onAdStartLoading() { }
    public void onAdLoaded() { }
    public void onAdFailed(Throwable throwable) { }
    public void onAdShowed() { }
    public void onAdClicked() { }
    public void onAdClosed() { }
    public void onAdRewarded(Impression impression) { }
    public void onImpressionStarted() { }
    public void onImpressionFinished() { }
}
