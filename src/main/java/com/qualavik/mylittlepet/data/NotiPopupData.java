/*
 * Models a notice popup received as JSON or as Intent extras, plus one built-in helper popup made
 * by the no-argument constructor. The helper is recognised everywhere by noticeUid equal to
 * HELPER_UID. Incoming times are in seconds and kept in milliseconds; the helper uses -1 for all
 * of them. The block fields are local user choices that start cleared and travel only through the
 * Parcel form. isAvailable decides whether to show a popup, and the link, message and detail
 * getters give the helper its own text and action.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtil;
import app.util.JSONUtil;
import app.util.PrefUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;

import org.json.JSONObject;

public class NotiPopupData implements Parcelable {
    protected String noticeUid;
    protected String type;
    protected String title;
    protected String message;
    protected String imageUrl;
    protected String target;
    protected String url;
    /**
     * Timestamps in milliseconds; isAvailable and isExpired use only the show window, while
     * beginDate and endDate are just exposed by getters.
     */
    protected long beginDate;
    protected long endDate;
    protected long showBeginDate;
    protected long showEndDate;
    protected long regDate;

    /**
     * Time at which the user hid this popup, 0 if never; isAvailable compares it by calendar day.
     */
    protected long blockShowDate;
    protected boolean blockForever;

    /**
     * Marker for the helper popup; it is both the noticeUid and the url of the built-in instance.
     */
    public static String HELPER_UID = "helper";     // 특수 길잡이용 팝업

    public NotiPopupData() {
        this.noticeUid = HELPER_UID;
        this.type = "N";
        this.title = "";
        this.message = null;
        this.imageUrl = "res:/2131231533";
        this.target = "3";
        this.url = HELPER_UID;
        // -1 marks the helper's dates as unset; isExpired treats a showEndDate of -1 as never
        // expiring.
        this.beginDate = -1;
        this.endDate = -1;
        this.showBeginDate = -1;
        this.showEndDate = -1;
        this.regDate = -1;
        this.blockShowDate = 0;
        this.blockForever = false;
    }

    public NotiPopupData(Intent intent) {
        // The Intent carries the uid under feedUid rather than noticeUid.
        noticeUid = intent.getStringExtra("feedUid");
        type = intent.getStringExtra("type");
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        imageUrl = intent.getStringExtra("imageUrl");
        target = intent.getStringExtra("target");
        url = intent.getStringExtra("url");
        // Extras hold seconds, e.g. 120 becomes 120000 ms; a missing extra gives 0.
        beginDate = intent.getLongExtra("beginDate", 0) * 1000;
        endDate = intent.getLongExtra("endDate", 0) * 1000;
        showBeginDate = intent.getLongExtra("showBeginDate", 0) * 1000;
        showEndDate = intent.getLongExtra("showEndDate", 0) * 1000;
        regDate = intent.getLongExtra("regDate", 0) * 1000;
        blockShowDate = 0;
        blockForever = false;
    }

    public NotiPopupData(JSONObject json) {
        noticeUid = JSONUtil.getJsonString(json, "noticeUid");
        type = JSONUtil.getJsonString(json, "type");
        title = JSONUtil.getJsonString(json, "title");
        message = JSONUtil.getJsonString(json, "message");
        imageUrl = JSONUtil.getJsonString(json, "imageUrl");
        target = JSONUtil.getJsonString(json, "target");
        url = JSONUtil.getJsonString(json, "url");
        beginDate = JSONUtil.getJsonLong(json, "beginDate", 0) * 1000;
        endDate = JSONUtil.getJsonLong(json, "endDate", 0) * 1000;
        showBeginDate = JSONUtil.getJsonLong(json, "showBeginDate", 0) * 1000;
        showEndDate = JSONUtil.getJsonLong(json, "showEndDate", 0) * 1000;
        regDate = JSONUtil.getJsonLong(json, "regDate", 0) * 1000;
        // Block state is not part of the received data, so each freshly parsed notice starts
        // unblocked.
        blockShowDate = 0;
        blockForever = false;
    }

    public String getNoticeUid() {
        return noticeUid;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        // The helper stores no message and takes its text from resources instead.
        if (HELPER_UID.equals(noticeUid))
            return Constants.getResString(R.string.setting_item_usage_access_desc);
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTarget() {
        return target;
    }

    public String getUrl() {
        return url;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getShowBeginDate() {
        return showBeginDate;
    }

    public long getShowEndDate() {
        return showEndDate;
    }

    public long getRegDate() {
        return regDate;
    }

    public long getBlockShowDate() {
        return blockShowDate;
    }

    public void setBlockShowDate(long d) {
        blockShowDate = d;
    }

    public void setBlockForever(boolean b) {
        blockForever = b;
    }

    public boolean getBlockForever() {
        return blockForever;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected NotiPopupData(Parcel in) {
        // A format version written first by writeToParcel; it is read and ignored here, so it must
        // stay the first int.
        in.readInt();      //ver
        noticeUid = in.readString();
        type = in.readString();
        title = in.readString();
        message = in.readString();
        imageUrl = in.readString();
        target = in.readString();
        url = in.readString();
        beginDate = in.readLong();
        endDate = in.readLong();
        showBeginDate = in.readLong();
        showEndDate = in.readLong();
        regDate = in.readLong();
        blockShowDate = in.readLong();
        // The boolean travels as an int, with 1 meaning true.
        blockForever = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);      //ver
        dest.writeString(noticeUid);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(imageUrl);
        dest.writeString(target);
        dest.writeString(url);
        dest.writeLong(beginDate);
        dest.writeLong(endDate);
        dest.writeLong(showBeginDate);
        dest.writeLong(showEndDate);
        dest.writeLong(regDate);
        dest.writeLong(blockShowDate);
        dest.writeInt(blockForever ? 1 : 0);
    }

    public static final Creator<NotiPopupData> CREATOR = new Creator<NotiPopupData>() {
        @Override
        public NotiPopupData createFromParcel(Parcel in) {
            return new NotiPopupData(in);
        }

        @Override
        public NotiPopupData[] newArray(int size) {
            return new NotiPopupData[size];
        }
    };

    public boolean isExpired() {
        if (showEndDate == -1)
            return false;

        long ts = System.currentTimeMillis();
        return ts > showEndDate;
    }

    public boolean isAvailable() {
        // 도우미용 팝업
        if (HELPER_UID.equals(noticeUid)) {
            // Helper rules only: below Lollipop the helper is never shown, whatever the
            // usage-access state or run count.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;
            if (AppUtil.checkUsageStatOn(AppInfo.getInstance().getContext()))
                return false;   // 이미 허용되어 있으면 보여주지 않음
            // 앱을 5번 이상 구동한 후 부터 보여줌
            long runCount = PrefUtil.getConfigLong(AppInfo.getInstance().getContext(), "app.info.run_count", 0);
            if (runCount < 5)
                return false;
            return true;
        }

        // Ordinary popups are hidden if blocked forever, blocked earlier the same day, or outside
        // the show window; e.g. a popup blocked this morning shows again tomorrow.
        long curTime = System.currentTimeMillis();
        if (blockForever)
            return false;
        // A blockShowDate of 0 means never blocked.
        if (blockShowDate != 0 && TimeUtil.isSameDay(curTime, blockShowDate))
            return false;

        if (curTime < showBeginDate)    // 아직 표시 시작일이 되지 않은 상태
            return false;
        if (curTime > showEndDate)      // 이미 표시 종료일이 되었음
            return false;

        return true;
    }

    public void executeLink(Context context) {
        // Picks one action in priority order: the helper service, then a non-empty url, then
        // target "2" opens the pet park, and anything else opens the notice list.
        if (HELPER_UID.equals(noticeUid)) {
            PetService.startService(context, "pet.action.start.helper");
            return;
        }

        if (!TextUtil.isEmpty(url)) {
            AppUtil.executeUrl(context, url);
            return;
        }

        if ("2".equals(getTarget())) {
            Intent intent = new Intent(context, PetParkActivity.class);
            context.startActivity(intent);
            return;
        }
        Intent intent = new Intent(context, NotiListActivity.class);
        context.startActivity(intent);
    }

    public String getLinkButtonName() {
        if (HELPER_UID.equals(noticeUid))
            return Constants.getResString(R.string.noti_ui_link_shortcut_helper);
        return Constants.getResString(R.string.noti_ui_link_shortcut);
    }

    public String getDetailDesc() {
        if (HELPER_UID.equals(noticeUid))
            return Constants.getResString(R.string.noti_ui_helper_desc);
        // Ordinary notices have no detail text, so callers get null.
        return null;
    }
}
