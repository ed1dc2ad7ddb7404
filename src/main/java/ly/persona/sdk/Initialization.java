package ly.persona.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ly.persona.sdk.util.Encryptor;
import ly.persona.sdk.util.UrlUtils;

/**
 * Initialization response holding placements, the test flag and the token. The base status comes
 * from JsonResponse.parseBase.
 */
class Initialization extends JsonResponse {

    public List<Placement> placements;
    public boolean test;
    public String token;

    @Override
    public String toString() {
        return "Initialization{" +
                "status='" + status + '\'' +
                "token='" + token + '\'' +
                '}';
    }

    /**
     * Any exception stops filling the object, but the fields already added are still returned. The
     * request can therefore go out with fields missing.
     */
    static String buildRequestJson() {
        final JSONObject result = new JSONObject();
        try {
            final Context context = Personaly.getContext();
            final Config config = Personaly.CONFIG;
            result.put("appId", config.getAppId());
            result.put("userId", config.getUserId());
            result.put("googleAdId", config.getGoogleAdId());
            result.put("package", config.getPackageName());
            result.put("osVersion", android.os.Build.VERSION.RELEASE);
            // osSdk is sent as a string, not a number.
            result.put("osSdk", "" + android.os.Build.VERSION.SDK_INT);
            result.put("model", android.os.Build.MODEL);
            result.put("manufacturer", android.os.Build.MANUFACTURER);
            result.put("locale", UrlUtils.getLocale());

            result.put("sWidth", config.getScreenWidth());
            result.put("sHeight", config.getScreenHeight());
            result.put("carrier", UrlUtils.getCarrier(context));
            result.put("appVersion", config.getAppVersion());
            result.put("sdkVersion", "1.0.678");

            // Optional profile fields are left out when empty or null rather than sent as empty
            // values.
            final String gender = config.getGender();
            if (!TextUtils.isEmpty(gender)) {
                result.put("gender", gender);
            }
            final String dob = config.getDateOfBirth();
            if (!TextUtils.isEmpty(dob)) {
                result.put("dateOfBirth", dob);
            }
            if (config.getAge() != null) {
                result.put("age", config.getAge());
            }

            result.put("diskFreeSize", UrlUtils.getDiskFreeSize());
            result.put("rooted", UrlUtils.isRooted());
            result.put("timezone", UrlUtils.getTimezone());
            result.put("volumeLevel", UrlUtils.getVolumeLevel(context));
            result.put("soundEnabled", UrlUtils.isSoundEnabled(context));
            result.put("batteryLevel", UrlUtils.getBatteryLevel(context));
            result.put("batteryState", UrlUtils.getBatteryState(context));
            result.put("firstInstallTime", UrlUtils.getFirstInstallTime(context));
            result.put("lastUpdateTime", UrlUtils.getLastUpdateTime(context));
            // Encrypt installed packages list
            final String key = config.getAppId().substring(0, 8);
            final String installedPackagesJson = new JSONArray(UrlUtils.getInstalledPackages(context)).toString();
            result.put("installedPackages", new Encryptor().encrypt(key, installedPackagesJson));

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result.toString();
    }

    static Initialization fromResponse(HttpClient.Response response) {
        // Returns null for a missing response or an empty body, so callers must handle null.
        if (response == null || TextUtils.isEmpty(response.getBody())) {
            return null;
        }

        // Once parsing starts, a non-null object is returned even for invalid JSON; it holds only
        // the fields set before the failure.
        Initialization result = null;
        try {
            result = new Initialization();
            final JSONObject jsonObj = new JSONObject(response.getBody());

            result.responseCode = response.getResponseCode();
            result.test = jsonObj.optBoolean("isTest");
            result.token = jsonObj.optString("token");

            // placements stays null when the key is absent and is empty for an empty array. A
            // non-object element throws, which stops parsing and skips parseBase.
            if (jsonObj.has("placements")) {
                final JSONArray placementsArr = jsonObj.getJSONArray("placements");
                result.placements = new ArrayList<>();
                for (int i = 0; i < placementsArr.length(); i++) {
                    final JSONObject placement = (JSONObject)placementsArr.get(i);
                    final Placement entity = Placement.fromJson(placement);
                    if (entity != null) {
                        result.placements.add(entity);
                    }
                }
            }
            result.parseBase(jsonObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    static class Placement {
        String id;
        String type;

        /**
         * A missing id or type becomes an empty string through optString.
         */
        private static Placement fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            Placement result = null;
            try {
                result = new Placement();
                result.id = json.optString("id");
                result.type = json.optString("type");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
