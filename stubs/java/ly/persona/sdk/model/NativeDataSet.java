// Stand-in for the Persona.ly SDK's NativeDataSet: the data of one native ad.
package ly.persona.sdk.model;

public interface NativeDataSet {
    String getAppId();
    String getTrackingUrl();
    String getAppName();
    String getAppDescription();
    String getAppDeveloper();
    String getCTA();
    String getIconFilePath();
    String getImpressionId();
    String getPlacementId();
    String getPrivacyPolicyFilePath();
    String getPrivacyPolicyUrl();
    float getRating();
    int getReviews();
    boolean hasData();
    boolean isPreCached();
}
