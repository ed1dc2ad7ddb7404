/*
 * Fetches a native ad from the Dable HTTP API and renders it in its own layout. A load first
 * resolves the device advertising id on a background command and caches it in a static field for
 * later loads. It then requests ads keyed by that id, keeps the first result, and downloads its
 * thumbnail on another background command before reporting success. Rendering fills the title,
 * sizes the image to the padded screen width, and makes the image and the call-to-action open the
 * ad link. The exposure log URL is sent the first time the item is shown.
 */
package com.qualavik.mylittlepet.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.pattern.ThreadCommand;
import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.ImageUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * dable.io native ad item
 */
public class DableNativeAdItem extends BaseNativeAdItem {

    /**
     * Shared by all instances. Once it is set, later loads go straight to requestAds.
     */
    static String advertisingId;

    /**
     * Holds the first entry of the response's result array; title, thumbnail, link and
     * exposelog_link are read from it.
     */
    JSONObject adJson;
    /**
     * Set by the download command before success is reported; setContentView uses its size for
     * layout.
     */
    Bitmap adImage;
    /**
     * Keeps the exposure ping to once per item, even if setContentView runs repeatedly.
     */
    boolean exposeLogged;

    public DableNativeAdItem() {
        // 300000 ms is five minutes; isExpired compares a caller's time against this absolute
        // timestamp.
        expireTime = System.currentTimeMillis() + 300000L;
    }

    @Override
    public void loadAd() {
        fetchAdInfo();
    }

    @Override
    public void setContentView(ViewGroup parent) {
        ControlUtil.setTextView(parent, R.id.native_ad_title, JSONUtil.getJsonString(adJson, "title"));
        int padding = DisplayUtil.PixelFromDP(17);
        int adWidth = DisplayUtil.getDisplayWidth(false) - padding * 2;
        // The height preserves the bitmap's aspect ratio. For example, a 978px width and a 600x314
        // image give 978 * 314 / 600 = 511px.
        int adHeight = adWidth * adImage.getHeight() / adImage.getWidth();

        ImageView mediaImgView = parent.findViewById(R.id.native_ad_media);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adWidth, adHeight);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        mediaImgView.setLayoutParams(lp);
        mediaImgView.setImageBitmap(adImage);
        mediaImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });

        TextView linkTv = parent.findViewById(R.id.native_ad_call_to_action);
        Drawable drawable = getPetFaceDrawable();
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawableHeight);
        }
        linkTv.setCompoundDrawables(drawable, null, null, null);
        linkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
        // The flag is set before the request is sent, so a re-entrant bind cannot send a second
        // ping.
        if (!exposeLogged) {
            exposeLogged = true;
            sendExposeLog();
        }
    }

    void fetchAdInfo() {
        // Fast path: when the id is already cached, no background work is needed.
        if (advertisingId != null) {
            requestAds();
            return;
        }
        ThreadCommand command = new ThreadCommand() {
            @Override
            public void handleCommand() {
                try {
                    // The class lock plus this re-check mean that only a thread still finding the
                    // id null queries it, and a thread that waited simply reuses the result.
                    synchronized (DableNativeAdItem.class) {
                        if (advertisingId == null) {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppInfo.getInstance().getContext());
                            advertisingId = adInfo.getId();
                        }
                    }
                } catch(Throwable t) {
                    // Any failure is only printed here; the completion listener then sees a null
                    // id and reports the error.
                    t.printStackTrace();
                }
            }
        };
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The completion listener is the single point that decides between an error and
                // the ad request.
                if (advertisingId == null) {
                    fireOnError("Failed To Load AdId");
                    return;
                }
                requestAds();
            }
        });
        command.execute();
    }

    /**
     * dable 네이티브 광고를 요청한다.
     */
    void requestAds() {
        Context context = AppInfo.getInstance().getContext();
        StringBuffer baseUrl = new StringBuffer();
        // The ad host is the config setting "AdServerUrl" when set, so that a run can point it at this machine.
        baseUrl.append(PrefUtil.getConfigString(context, "AdServerUrl", "https://sp-api.dable.io/"));
        baseUrl.append("services/");
        baseUrl.append(context.getString(R.string.dable_service_name));
        baseUrl.append("/users/");
        baseUrl.append(advertisingId);
        baseUrl.append("/multi?public_key=");
        baseUrl.append(context.getString(R.string.dable_ad_id));
        baseUrl.append("&uid_type=ADID");
        // The resulting path has the form
        // <host>services/<service>/users/<adid>/multi?public_key=<key>&uid_type=ADID&pixel_ratio=3.
        baseUrl.append("&pixel_ratio=3");
        // In dev mode, no_log=1 is added to the query.
        if (Constants.IS_DEV_MODE)
            baseUrl.append("&no_log=1");

        JSONCommand.getClient().get(baseUrl.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonData) {
                // A success callback can still carry no JSON object, and that case is reported as
                // an invalid format.
                if (jsonData == null) {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "No Response !!");
                    fireOnError(AppInfo.getInstance().getContext().getString(R.string.json_err_invalid_format));
                }
                else
                    handleResponse(jsonData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + statusCode);
                // A 200 status arriving in a failure callback means the body did not parse as the
                // expected JSON. It is reported as an invalid format, and every other status as a
                // server error.
                if (statusCode == 200)
                    fireOnError(AppInfo.getInstance().getContext().getString(R.string.json_err_invalid_format));
                else
                    fireOnError(AppInfo.getInstance().getContext().getString(R.string.json_err_server_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Request Failed (" + statusCode +") " + responseString);
                if (statusCode == 200)
                    fireOnError(AppInfo.getInstance().getContext().getString(R.string.json_err_invalid_format));
                else
                    fireOnError(AppInfo.getInstance().getContext().getString(R.string.json_err_server_error));
            }
        });
    }

    void handleResponse(JSONObject jsonData) {

        if (jsonData != null) {
            JSONArray results = JSONUtil.getJsonArray(jsonData, "result");
            // A missing or empty result array falls through to the invalid-format error below.
            if (results != null && results.length() != 0) {
                adJson = JSONUtil.getJsonObject(results, 0);
                // The thumbnail is downloaded off the calling thread, and the outcome is reported
                // from Fire afterwards.
                new ThreadCommand() {
                    @Override
                    public void handleCommand() {
                        String imgUrl = JSONUtil.getJsonString(adJson, "thumbnail");
                        adImage = ImageUtil.loadFromUrl(imgUrl);
                    }
                    @Override
                    public void Fire() {
                        super.Fire();
                        if (adImage == null)
                            fireOnError("Download Image Failed");
                        else
                            fireOnSuccess();
                    }
                }.execute();
                // Returns early so the invalid-format error below is not also fired.
                return;
            }
        }
        fireOnError(AppInfo.getInstance().getContext().getString(R.string.json_err_invalid_format));
    }

    void sendExposeLog() {
        String url = JSONUtil.getJsonString(adJson, "exposelog_link");
        // The ping's response is ignored, since the handler overrides nothing.
        JSONCommand.getClient().get(url, new JsonHttpResponseHandler());
    }

    void openLink() {
        String url = JSONUtil.getJsonString(adJson, "link");
        // Both clickable views route here, and the link comes from the stored ad JSON.
        AppUtil.executeUrl(AppInfo.getInstance().getContext(), url);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_dable_native_ad;
    }
}
