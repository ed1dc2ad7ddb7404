/*
 * Describes one purchasable cookie pack, with a store item id, a base count and a bonus count, all
 * read from JSON. The displayed price is looked up from InAppManager for that item id. The price
 * can be replaced later through updatePrice. All four values, including the price string, go
 * through the Parcel.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.billing.InAppManager;

import org.json.JSONObject;

public class CookieInfo extends DataTagObject implements Parcelable {
    String itemId;
    int count;
    int bonus;
    String price;

    public CookieInfo(JSONObject json) {
        itemId = JSONUtil.getJsonString(json, "itemId");
        count = JSONUtil.getJsonInt(json, "count", 0);
        bonus = JSONUtil.getJsonInt(json, "bonus", 0);
        // The price is taken once at construction time. If InAppManager has no price for the item
        // yet, a later updatePrice call is the only way to refresh it.
        price = InAppManager.getInstance().getItemPrice(itemId);
    }

    /**
     * Replaces the price string as given, with no formatting or checks.
     */
    public void updatePrice(String strPrice) {
        price = strPrice;
    }

    public String getItemId() {
        return itemId;
    }

    public int getCount() {
        return count;
    }

    public int getBonus() {
        return bonus;
    }

    public int getTotalCount() {
        // The amount a buyer receives, for example a count of 100 plus a bonus of 20 gives 120.
        return count + bonus;
    }

    public String getPrice() {
        return price;
    }

    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected CookieInfo(Parcel in) {
        itemId = in.readString();
        count = in.readInt();
        bonus = in.readInt();
        price = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeInt(count);
        dest.writeInt(bonus);
        dest.writeString(price);
    }

    public static final Creator<CookieInfo> CREATOR = new Creator<CookieInfo>() {
        @Override
        public CookieInfo createFromParcel(Parcel in) {
            return new CookieInfo(in);
        }

        @Override
        public CookieInfo[] newArray(int size) {
            return new CookieInfo[size];
        }
    };
}
