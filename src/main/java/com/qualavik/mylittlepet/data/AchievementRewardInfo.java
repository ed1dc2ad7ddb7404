/*
 * Describes one achievement reward parsed from a server JSON object: a goal key, a one-letter
 * reward type, a reward id or amount, and a count. getRewardName turns the type and reward into a
 * display name through ObjResManager or string resources, and caches the result. getRewardString
 * puts that name into a localized alert message. Only the parsed JSON fields travel through the
 * Parcel.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.pet.ObjResManager;

import org.json.JSONObject;

public class AchievementRewardInfo extends DataTagObject implements Parcelable {
    protected String goal;
    protected char rewardType;
    protected String reward;
    protected int rewardCount;
    /**
     * Filled lazily by getRewardName and not parcelled, so an unparcelled copy looks up the name
     * again on first use.
     */
    protected String rewardName;

    public AchievementRewardInfo(JSONObject json) {
        goal = JSONUtil.getJsonString(json, "goal");
        // Only the first character of "type" is kept. A missing type defaults to "C", which is
        // also the fallback branch in getRewardName.
        rewardType = JSONUtil.getJsonString(json, "type", "C").charAt(0);
        reward = JSONUtil.getJsonString(json, "reward");
        rewardCount = JSONUtil.getJsonInt(json, "cnt", 0);
    }

    /**
     * Once a name is cached it is returned unchanged, even if rewardType or reward would now
     * resolve differently. 'P' looks up a pet name and 'T' and 'I' look up an item name, each
     * keyed by reward. 'H' and 'C' use fixed resource strings. Any unknown letter is treated like
     * 'C'.
     */
    public String getRewardName() {
        if(rewardName != null)
            return rewardName;

        switch(rewardType) {
            case 'P':
                rewardName = ObjResManager.getInstance().getPetName(reward);
                break;
            case 'T':
                rewardName = ObjResManager.getInstance().getItemName(reward);
                break;
            case 'H':
                rewardName = Constants.getResString(R.string.achievement_reward_heart);
                break;
            case 'I':
                rewardName = ObjResManager.getInstance().getItemName(reward);
                break;
            case 'C':
            default:
                rewardName = Constants.getResString(R.string.achievement_reward_cookie);
                break;
        }

        return rewardName;
    }

    public String getRewardString(String userId) {
        String rewardName = getRewardName();

        String messageFormat;
        // For type 'C' the amount shown comes from the reward string itself, not from rewardCount.
        // Type 'P' uses the pet alert format, and every other type uses the same format as 'C' but
        // fills in rewardCount.
        if(rewardType == 'C') {
            messageFormat = Constants.getResString(R.string.achievement_alert_etc_received);
            return String.format(messageFormat, userId, rewardName, TextUtil.getCommaNumber(reward));
        }
        else if(rewardType == 'P') {
            messageFormat = Constants.getResString(R.string.achievement_alert_pet_received);
            return String.format(messageFormat, userId, rewardName, TextUtil.getCommaNumber(rewardCount));
        }
        else {
            messageFormat = Constants.getResString(R.string.achievement_alert_etc_received);
            return String.format(messageFormat, userId, rewardName, TextUtil.getCommaNumber(rewardCount));
        }
    }

    public String getReward() {
        return reward;
    }

    public String getGoal() {
        return goal;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public char getRewardType() {
        return rewardType;
    }

    /**************************************************************
     * Parcelable implements
     **************************************************************/
    protected AchievementRewardInfo(Parcel in) {
        goal = in.readString();
        // The char crosses the Parcel as an int, since writeToParcel widens it with writeInt, so
        // it must be cast back here.
        rewardType = (char)in.readInt();
        reward = in.readString();
        rewardCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goal);
        dest.writeInt(rewardType);
        dest.writeString(reward);
        dest.writeInt(rewardCount);
    }

    public static final Creator<AchievementRewardInfo> CREATOR = new Creator<AchievementRewardInfo>() {
        @Override
        public AchievementRewardInfo createFromParcel(Parcel in) {
            return new AchievementRewardInfo(in);
        }

        @Override
        public AchievementRewardInfo[] newArray(int size) {
            return new AchievementRewardInfo[size];
        }
    };

}
