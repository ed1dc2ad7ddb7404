// Stand-in for the Persona.ly SDK's engine: its backend is local, issues a local token and holds no ads (no fill).
package ly.persona.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ly.persona.sdk.model.UrlMap;

final class PersonaEngine {
    private static final PersonaEngine instance = new PersonaEngine();
    private String token;

    /** The local backend; api, backend, service and cache are its facets. */
    static final class Backend {
        CampaignEntity getCampaigns(String adId, int count, List<String> cachedIds) { return null; }
        AppWallEntity getAppWall(String adId) { return null; }
        boolean canView(String adId) { return false; }
        NativeEntity loadNative(String adId, int count, String creativeType, List<?> exclude) { return null; }
        PopupOffer get(String adId) { return null; }
        void trackImpressionStarted(String impressionId) { }
        void trackImpressionFinished(String impressionId) { }
        void trackClick(String impressionId, UrlMap<String, Object> data) { }
        void trackClickWithUrl(String url, String impressionId, UrlMap<String, Object> data) { }
        boolean canReward(String adId) { return false; }
        void reportError(Throwable t, String message) { Logger2.error(message, t); }
        void logError(Throwable t, String message) { reportError(t, message); }
        void report(Throwable t, String message) { reportError(t, message); }
    }

    final Backend api = new Backend(), backend = api, service = api, cache = api;

    static PersonaEngine getInstance() { return instance; }

    void initialize() { token = UUID.randomUUID().toString(); }
    boolean hasToken() { return token != null; }
    boolean isInitialized() { return token != null; }
    boolean isReady() { return Personaly.isInitialized() && hasToken(); }
    boolean isTestMode() { return false; }
    List<Initialization.Placement> getPlacements() { return new ArrayList<>(); }
}
