// Stand-in for the Persona.ly SDK's engine: it talks to its ad service (Host; on this machine the game server
// stand-in answers): the init that issues the token and the placements, then each placement's ads, tracking and rewards.
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.TaskExecutor;

final class PersonaEngine {
    private static final PersonaEngine instance = new PersonaEngine();
    private volatile Initialization init;

    /** The ad service; api, backend, service and cache are its facets. A failed call answers null (no fill). */
    static final class Backend {
        /** GET <base>/<what>?token=…&<params>: the answer's JSON, or null. */
        JSONObject call(String what, Object... params) {
            try {
                StringBuilder url = new StringBuilder(Host.PERSONA.base() + "/" + what + "?token=" + instance.init.token);
                for (int i = 0; i + 1 < params.length; i += 2)
                    if (params[i + 1] != null) url.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                byte[] body = HttpClient.get(url.toString());
                return body == null ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                Logger2.error(what, e);
                return null;
            }
        }

        CampaignEntity getCampaigns(String adId, int count, List<String> cachedIds) {
            JSONObject j = call("campaigns", "placement", adId, "count", count, "cached", TextUtils.join(",", cachedIds));
            return j == null ? null : CampaignEntity.parse(j);
        }
        AppWallEntity getAppWall(String adId) {
            JSONObject j = call("appwall", "placement", adId);
            return j == null ? null : AppWallEntity.parse(j);
        }
        boolean canView(String adId) { JSONObject j = call("canview", "placement", adId); return j != null && j.optBoolean("canView"); }
        NativeEntity loadNative(String adId, int count, String creativeType, List<?> exclude) {
            JSONObject j = call("native", "placement", adId, "count", count, "creativeType", creativeType);
            return j == null ? null : NativeEntity.parse(j);
        }
        PopupOffer get(String adId) {
            JSONObject j = call("popup", "placement", adId);
            return j == null ? null : PopupOffer.parse(j);
        }
        void trackImpressionStarted(String impressionId) { call("track", "event", "start", "impression", impressionId); }
        void trackImpressionFinished(String impressionId) { call("track", "event", "finish", "impression", impressionId); }
        void trackClick(String impressionId, UrlMap<String, Object> data) { trackClickWithUrl(null, impressionId, data); }
        void trackClickWithUrl(String url, String impressionId, UrlMap<String, Object> data) {
            call("track", "event", "click", "impression", impressionId, "url", url, "data", data.toQueryParams());
        }
        boolean canReward(String adId) { JSONObject j = call("canreward", "placement", adId); return j != null && j.optBoolean("canReward"); }
        void reportError(final Throwable t, final String message) {
            Logger2.error(message, t);
            TaskExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        HttpClient.post(Host.PERSONA.base() + "/error", ErrorReporter.buildErrorReport(t, message));
                    } catch (IOException e) {
                        Logger2.error("error report", e);
                    }
                }
            });
        }
        void logError(Throwable t, String message) { reportError(t, message); }
        void report(Throwable t, String message) { reportError(t, message); }
    }

    final Backend api = new Backend(), backend = api, service = api, cache = api;

    static PersonaEngine getInstance() { return instance; }

    /** Posts the device and app facts to the service's init, which answers the token and the placements. */
    void initialize() throws IOException {
        init = Initialization.fromResponse(HttpClient.post(Host.PERSONA.base() + "/init", Initialization.buildRequestJson()));
    }

    boolean hasToken() { return init != null && !TextUtils.isEmpty(init.token); }
    boolean isInitialized() { return hasToken(); }
    boolean isReady() { return Personaly.isInitialized() && hasToken(); }
    boolean isTestMode() { return init != null && init.test; }
    List<Initialization.Placement> getPlacements() { return init == null || init.placements == null ? new ArrayList<Initialization.Placement>() : init.placements; }
}
