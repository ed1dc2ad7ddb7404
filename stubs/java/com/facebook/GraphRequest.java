// Stand-in for Facebook SDK: the /me request answered locally from the access token's account (a local account has
// the default picture, which has no address here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private String fields = "id,name";

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) { fields = parameters.getString("fields", fields); }

    /**
     * Answers at once from the token, with no network request; the SDK queries the Graph API and
     * reports failures in the response's error.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = null;
            if (token != null) {
                try {
                    me = new JSONObject().put("id", token.userId).put("name", token.name);
                    if (fields.contains("picture")) me.put("picture", new JSONObject().put("data", new JSONObject().put("is_silhouette", true)));
                } catch (JSONException ignored) { }
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
