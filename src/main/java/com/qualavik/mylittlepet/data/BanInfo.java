/*
 * Describes an account ban parsed from JSON: a period in days and begin and end times. The times
 * arrive in seconds and are stored in milliseconds. It can tell whether the current server time
 * falls inside the ban window, and it builds a localized ban message that includes the period and
 * the schedule. Equality compares all three values.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;

import org.json.JSONObject;

public class BanInfo implements Parcelable {
    /**
     * -1이면 영구 정지.
     */
    int banPeriod;
    long banBeginDate;
    long banEndDate;

    public BanInfo(JSONObject json) {
        banPeriod = JSONUtil.getJsonInt(json, "banPeriod", 0);
        // Multiplying by 1000L turns server seconds into milliseconds in long arithmetic. For
        // example, 1500000000 becomes 1500000000000. A missing value stays 0.
        banBeginDate = JSONUtil.getJsonLong(json, "banBeginDate", 0) * 1000L;
        banEndDate = JSONUtil.getJsonLong(json, "banEndDate", 0) * 1000L;
    }

    public boolean isBanForever() {
        // Besides -1, any period over 1000 days is also reported as permanent, for example 3650.
        return banPeriod == -1 || banPeriod > 1000;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof BanInfo))
            return false;
        BanInfo info = (BanInfo)obj;
        // All three stored values must match. Two bans with the same period but different dates
        // are not equal.
        if(info.banPeriod == banPeriod && info.banBeginDate == banBeginDate && info.banEndDate == banEndDate)
            return true;
        return false;
    }

    public int getBanPeriod() {
        return banPeriod;
    }

    public long getBanBeginDate() {
        return banBeginDate;
    }

    public long getBanEndDate() {
        return banEndDate;
    }

    public boolean isBanPeriod() {
        long current = AppConfig.getCurrentServerTime();
        // Both ends of the window are inclusive. A server time exactly equal to banEndDate still
        // counts as banned.
        return current >= banBeginDate && current <= banEndDate;
    }

    public String getBannedMessage() {
        Context context = AppInfo.getInstance().getContext();
        int banPeriod = this.banPeriod;
        String banPeriodString;
        String scheduleString;

        // Any negative period, not only -1, gets the "forever" text. Otherwise the day count is
        // formatted into the day string.
        if (banPeriod < 0) {
            banPeriodString = context.getString(R.string.petcafe_ui_ban_forever);
        } else {
            banPeriodString = String.format(context.getString(R.string.petcafe_ui_ban_day), banPeriod);
        }

        String startDate = TimeUtil.getDateTimeString(banBeginDate);
        String endDate = TimeUtil.getDateTimeString(banEndDate);

        // A negative period shows only the start date, as " [start ~]". A non-negative period
        // shows " [start ~ end]". The schedule is appended after the formatted alert text.
        if (banPeriod < 0) {
            scheduleString = String.format(" [%1$s ~]", startDate);
        } else {
            scheduleString = String.format(" [%1$s ~ %2$s]", startDate, endDate);
        }

        String error = String.format(context.getString(R.string.petcafe_alert_banned), banPeriodString);
        error += scheduleString;

        return error;
    }


    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected BanInfo(Parcel in) {
        banPeriod = in.readInt();
        banBeginDate = in.readLong();
        banEndDate = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(banPeriod);
        dest.writeLong(banBeginDate);
        dest.writeLong(banEndDate);
    }

    public static final Creator<BanInfo> CREATOR = new Creator<BanInfo>() {
        @Override
        public BanInfo createFromParcel(Parcel in) {
            return new BanInfo(in);
        }

        @Override
        public BanInfo[] newArray(int size) {
            return new BanInfo[size];
        }
    };
}
