/*
 * Builds a form POST, adds member id, device id, app version, language and time offset, and parses
 * the JSON envelope of the reply. Each outcome, whether a success, a parse error, an HTTP failure,
 * a test switch or a chained raw-data fetch, ends in finish() or fail(). These post a message
 * under fireCommandId, so Fire() never runs inline. The HTTP client, the update flag, the
 * maintenance URL set and the test switches are static and shared by every instance. The cancelled
 * flag gates the HTTP callbacks and the message handler.
 */
package app.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.TimeZone;

import OpenUDID.OpenUDID_manager;
import app.util.Logger;
import cz.msebera.android.httpclient.Header;

/**
 * POSTs form variables to a game-server API and reads the envelope
 * {"errorCode","errorMsg","version":"<app>.<data>","body"}. When the envelope names a newer data
 * version, GetRawData is fetched into RawData before Fire(). Fire() runs once, on the main thread.
 */
public class JSONCommand extends SimpleCommand {
    /**
     * A single client shared by every command, created by getClient().
     */
    static AsyncHttpClient client;
    static boolean needAppUpdate, testUpdate, testMaintenance;
    /**
     * URLs whose latest envelope carried error code 98; accessed only while synchronized on the
     * set itself.
     */
    static final HashSet<String> maintenanceUrls = new HashSet<>();

    protected Context context;
    protected String url;
    /**
     * Persists across execute() calls; the common fields are put again each run, overwriting the
     * old values.
     */
    protected RequestParams params = new RequestParams();
    protected JSONObject body, testResult;
    protected String errorMsg;
    protected int dataVersion;
    /**
     * Turned off on the nested GetRawData command so that its own envelope can't start another
     * raw-data fetch.
     */
    protected boolean cancelled, fetchRawData = true;
    /**
     * Serves as both the completion message id and the HTTP request tag, so cancel() can drop
     * both.
     */
    protected final int fireCommandId = getCommandId();
    TextHttpResponseHandler handler;
    JSONCommand rawCommand;

    public JSONCommand(Context context, String url) {
        super();
        this.context = context;
        this.url = url;
    }

    public void addPostBodyVariable(String key, String value) {
        params.put(key, value);
    }

    public void addJPGBitmapVariable(String key, Bitmap bmp) {
        addJPGBitmapVariable(key, bmp, 90);
    }

    /**
     * Compresses to memory and attaches the JPEG as a file part named after the key, e.g. "photo"
     * becomes "photo.jpg"; a null bitmap adds nothing.
     */
    public void addJPGBitmapVariable(String key, Bitmap bmp, int quality) {
        if (bmp == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        params.put(key, new ByteArrayInputStream(out.toByteArray()), key + ".jpg", "image/jpeg");
    }

    public JSONObject getBody() {
        return body;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** execute() then processes this envelope as if the server had sent it, without HTTP. */
    public void setTestResultData(JSONObject envelope) {
        testResult = envelope;
    }

    @Override
    public void execute() {
        // Clears the previous run's results so a re-executed command doesn't report stale values.
        cancelled = false;
        errorCode = 0;
        errorMsg = null;
        body = null;
        // The test switches fail every command with 97 (update) or 98 (maintenance) and send no
        // request.
        if (testUpdate || testMaintenance) {
            fail(testUpdate ? 97 : 98, "");
        } else if (testResult != null) {
            // arg1 = 1 marks the canned envelope, which handleCommandMessage then processes on the
            // main thread.
            sendMessage(obtainCommandMessage(fireCommandId, 1, 0), 0);
        } else {
            // A caller-supplied memberUid is kept; only a missing one is filled from the profile.
            if (!params.has("memberUid"))
                params.put("memberUid", MyProfile.getInstance().getMemberUid());
            params.put("udid", OpenUDID_manager.getOpenUDID());
            params.put("ver", AppInfo.getInstance().getVersion());
            params.put("lang", AppInfo.getInstance().getLangType());
            params.put("timeOffset", getTimeOffset());
            if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "JSON : " + url + " " + params);
            handler = new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String text) {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "JSON " + url + " : " + text);
                    // A response that arrives after cancel() is dropped, so no completion is
                    // posted.
                    if (cancelled) return;
                    JSONObject env;
                    try {
                        env = new JSONObject(text);
                    } catch (Exception e) {
                        // A body that isn't JSON becomes error -2 with the invalid-format message.
                        fail(-2, context.getString(R.string.json_err_invalid_format));
                        return;
                    }
                    process(env);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String text, Throwable t) {
                    // Any HTTP failure becomes -1, with the status appended, e.g. "...(500)".
                    if (!cancelled)
                        fail(-1, context.getString(R.string.json_err_server_error) + "(" + statusCode + ")");
                }
            };
            handler.setTag(fireCommandId);
            getClient().post(context, url, params, handler);
        }
    }

    void process(JSONObject env) {
        // An envelope without errorCode counts as -2.
        errorCode = env.optInt("errorCode", -2);
        errorMsg = env.optString("errorMsg", "");
        body = env.optJSONObject("body");
        if (errorCode == 97) needAppUpdate = true;
        synchronized (maintenanceUrls) {
            // Any code other than 98 clears this URL's maintenance mark, so one good reply ends
            // it.
            if (errorCode == 98) maintenanceUrls.add(url);
            else maintenanceUrls.remove(url);
        }
        // For "12.345", the app part 12 is compared with the local version's part before its first
        // dot and may flag an update; 345 becomes dataVersion. Without a dot after the first
        // character, both checks are skipped.
        String ver = env.optString("version", "");
        int dot = ver.indexOf('.');
        if (dot > 0) {
            String localVer = AppInfo.getInstance().getVersion();
            if (toInt(ver.substring(0, dot)) > toInt(localVer.substring(0, localVer.indexOf('.'))))
                needAppUpdate = true;
            dataVersion = toInt(ver.substring(dot + 1));
            // The outer command's completion waits until the nested fetch ends.
            if (fetchRawData && dataVersion > RawData.getInstance().getDataVersion()) {
                final JSONCommand raw = new JSONCommand(context, Constants.getAPIUrl("GetRawData"));
                raw.fetchRawData = false;
                raw.setOnCommandResult(new OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command c) {
                        rawCommand = null;
                        // On success, the raw body is stored under the version the raw reply
                        // named, or under this command's version when that is 0. This command then
                        // finishes with its own errorCode and body. A failed fetch replaces them
                        // with the raw command's error.
                        if (raw.errorCode == 0 && raw.body != null) {
                            RawData.getInstance().updateRawData(context, raw.body,
                                    raw.dataVersion > 0 ? raw.dataVersion : dataVersion);
                            finish();
                        } else if (raw.errorCode != 0) {
                            fail(raw.errorCode, raw.errorMsg);
                        } else {
                            fail(-2, context.getString(R.string.json_err_invalid_format));
                        }
                    }
                });
                // Kept so cancel() can also cancel the nested fetch.
                rawCommand = raw;
                raw.execute();
                return;
            }
        }
        finish();
    }

    /**
     * Unparseable or empty text yields 0, e.g. "" gives 0 and " 7 " gives 7.
     */
    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    void fail(int code, String msg) {
        errorCode = code;
        errorMsg = msg;
        finish();
    }

    void finish() {
        sendMessage(obtainCommandMessage(fireCommandId, 0, 0), 0);
    }

    @Override
    void handleCommandMessage(Message msg) {
        // Messages that arrive after cancel() or carry another id are ignored.
        if (cancelled || msg.what != fireCommandId) return;
        if (msg.arg1 == 1)
            process(testResult);
        else
            Fire();
    }

    @Override
    public void cancel() {
        // Sets the flag first so callbacks already underway stop, then removes any queued
        // completion, cancels the in-flight request by its tag and cancels a nested raw fetch.
        cancelled = true;
        removeCommandMessage(fireCommandId);
        if (handler != null) getClient().cancelRequestsByTAG(handler.getTag(), true);
        if (rawCommand != null) rawCommand.cancel();
        handler = null;
        rawCommand = null;
    }

    public static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            // Connect timeout 5 s, response timeout 15 s.
            client.setConnectTimeout(5000);
            client.setResponseTimeout(15000);
        }
        return client;
    }

    /** The device's offset from UTC in minutes, e.g. "540". */
    public static String getTimeOffset() {
        // Uses the offset in effect now, including daylight saving, e.g. -18000000 ms gives
        // "-300".
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    public static boolean isNeedAppUpdate() {
        // The test switch forces true regardless of server replies.
        return needAppUpdate || testUpdate;
    }

    public static boolean isMaintenanceAPI(String url) {
        synchronized (maintenanceUrls) {
            // With testMaintenance on, every URL reports maintenance.
            return testMaintenance || maintenanceUrls.contains(url);
        }
    }

    public static void setTestMainTenance(boolean on) {
        testMaintenance = on;
    }

    public static void setTestUpdate(boolean on) {
        testUpdate = on;
    }
}
