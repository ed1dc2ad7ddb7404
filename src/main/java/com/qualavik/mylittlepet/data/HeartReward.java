/*
 * Describes one reward granted when a heart goal is reached: its kind, the reward value (an id or
 * a cookie amount), the goal and a count. It is built from JSON, rebuilt from a Parcel or from a
 * saved Bundle, and getRewardDesc turns it into display text by looking up pet or item names or
 * formatting a cookie amount. The Parcel and Bundle forms store the kind as its enum ordinal, so
 * the order of the HeartRewardType constants must stay fixed.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.pet.ObjResManager;

import org.json.JSONObject;

public class HeartReward implements Parcelable
{
    public enum  HeartRewardType {
        Cookie,
        Pet,
        Item,
        Action,
    };

    /**
     * Cookie is the kind kept when the JSON gives no type.
     */
    protected HeartRewardType rewardType = HeartRewardType.Cookie;
    protected String reward;
    protected long goal;

    /** 보상받은 수량 */
    protected int cnt;

    public HeartReward(JSONObject obj)
    {
        // Falls back to the key type when rewardType is absent.
        String type = JSONUtil.getJsonString(obj, "rewardType");
        if (type == null)
            type = JSONUtil.getJsonString(obj, "type");
        if (!TextUtil.isEmpty(type))
        {
            switch (type.charAt(0))
            {
                case 'P':        // pet
                    rewardType = HeartRewardType.Pet;
                    break;
                case 'I':        // Item
                    rewardType = HeartRewardType.Item;
                    break;
                case '1':        // Action
                case 'A':
                    rewardType = HeartRewardType.Action;
                    break;
                case 'T':
                    rewardType = HeartRewardType.Item;
                    break;
                default:
                    rewardType = HeartRewardType.Cookie;
                    break;
            }
        }
        reward = JSONUtil.getJsonString(obj, "reward");
        goal = JSONUtil.getJsonLong(obj, "goal", 0);
        // -1 marks a missing cnt so the rewardCnt key can be tried; a stored cnt of -1 is also
        // treated as missing, and the final default is 0.
        cnt = JSONUtil.getJsonInt(obj, "cnt", -1);
        if (cnt == -1)
            cnt = JSONUtil.getJsonInt(obj, "rewardCnt", 0);
    }

    public HeartRewardType getRewardType() { return rewardType; }
    public String getReward() { return reward; }

    public long getGoal() { return goal; }

    /**
     * Pet and Item rewards treat reward as an id and resolve its name through ObjResManager;
     * Cookie formats reward as a comma-grouped number, with null shown as 0, before inserting it
     * into the cookie string resource.
     */
    public String getRewardDesc()
    {
        if (rewardType == HeartRewardType.Pet)
        {
            return ObjResManager.getInstance().getPetName(reward);
        }
        else if (rewardType == HeartRewardType.Item)
        {
            return ObjResManager.getInstance().getItemName(reward);
        }
        else if (rewardType == HeartRewardType.Action)
        {
            return Constants.getResString(R.string.achievement_reward_action);
        }
        else        // Cookie
        {
            String useCookie = String.format(Constants.getResString(R.string.start_ui_250_cookie),
                    TextUtil.getCommaNumber(reward == null ? "0" : reward));
            return useCookie;
        }
    }

    /**
     * Parcelable interface implementation.
     */
    protected HeartReward(Parcel in) {
        // Reads fields in the same order writeToParcel writes them; an ordinal outside the enum
        // throws ArrayIndexOutOfBoundsException.
        rewardType = HeartRewardType.values()[in.readInt()];
        goal = in.readLong();
        reward = in.readString();
        cnt = in.readInt();
    }

    public static final Creator<HeartReward> CREATOR = new Creator<HeartReward>() {
        @Override
        public HeartReward createFromParcel(Parcel in) {
            return new HeartReward(in);
        }

        @Override
        public HeartReward[] newArray(int size) {
            return new HeartReward[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(rewardType.ordinal());
        dest.writeLong(goal);
        dest.writeString(reward);
        dest.writeInt(cnt);
    }

    /**
     * The prefix keeps several rewards apart in one Bundle; HeartReward(Bundle, String) must be
     * given the same prefix.
     */
    public void saveInstanceState(Bundle outState, String prefix)
    {
        outState.putInt(prefix + "rewardType", rewardType.ordinal());
        outState.putLong(prefix + "goal", goal);
        outState.putString(prefix + "reward", reward);
        outState.putInt(prefix + "cnt", cnt);
    }

    public HeartReward(Bundle savedState, String prefix)
    {
        // A missing key reads as 0, which maps to Cookie.
        rewardType = HeartRewardType.values()[savedState.getInt(prefix + "rewardType")];
        goal = savedState.getLong(prefix + "goal");
        reward = savedState.getString(prefix + "reward");
        cnt = savedState.getInt(prefix + "cnt");
    }
}
