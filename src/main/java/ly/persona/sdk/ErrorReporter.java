package ly.persona.sdk;

import android.util.Log;

import org.json.JSONObject;

/**
 * Builds JSON error reports. Every report starts with the same device and config fields.
 */
class ErrorReporter {

    /**
     * A null error gives a report with only device info and the description. org.json drops a key
     * whose value is null, so a null message leaves no description.
     */
    static String buildErrorReport(Throwable error, String message) {
        final JSONObject report = new JSONObject();
        try {
            addDeviceInfo(report);
            if (error != null) {
                report.put("exception", error.toString());
            }
            if (error != null) {
                report.put("log", Log.getStackTraceString(error));
            }
            report.put("description", message);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return report.toString();
    }

    static String buildBackendErrorReport(JsonResponse jsonPojo, BackendRequest report) {
        final JSONObject errorJson = new JSONObject();
        try {
            addDeviceInfo(errorJson);
            if (jsonPojo != null) {
                errorJson.put("exception", jsonPojo.toString());
            }
            if (report != null) {
                errorJson.put("log", report.toString());
            }
            errorJson.put("description", "Error on backend side");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return errorJson.toString();
    }

    /**
     * Throws on the first field that fails; callers catch it and send what was built so far.
     */
    private static void addDeviceInfo(JSONObject report) throws Throwable {
        final Config config = Personaly.CONFIG;
        report.put("appId", config.getAppId());
        report.put("userId", config.getUserId());
        report.put("googleAdId", config.getGoogleAdId());
        report.put("package", config.getPackageName());
        report.put("osVersion", android.os.Build.VERSION.RELEASE);
        report.put("osSdk", "" + android.os.Build.VERSION.SDK_INT);
        // Same version string as in Initialization.buildRequestJson; keep the two in step.
        report.put("sdkVersion", "1.0.678");
        report.put("model", android.os.Build.MODEL);
        report.put("manufacturer", android.os.Build.MANUFACTURER);
        report.put("sWidth", config.getScreenWidth());
        report.put("sHeight", config.getScreenHeight());
    }
}
