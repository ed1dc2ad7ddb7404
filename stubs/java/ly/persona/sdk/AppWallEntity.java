// Stand-in for the Persona.ly SDK's AppWallEntity: the app wall page (its HTML) and its click info.
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

final class AppWallEntity {
    String url, clickUrl;

    /** {"html": the page, "clickUrl": …} */
    static AppWallEntity parse(JSONObject json) {
        AppWallEntity e = new AppWallEntity();
        e.url = json.optString("html", null);
        e.clickUrl = json.optString("clickUrl", null);
        return e.url == null ? null : e;
    }

    static final class ClickInfo {
        String campaignId, url;

        static ClickInfo parse(String json) {
            try {
                JSONObject o = new JSONObject(json);
                ClickInfo info = new ClickInfo();
                info.campaignId = o.optString("campaignId");
                info.url = o.optString("url");
                return info;
            } catch (Exception e) {
                return null;
            }
        }

        static boolean isValid(ClickInfo info) { return info != null && !TextUtils.isEmpty(info.url); }
    }
}
