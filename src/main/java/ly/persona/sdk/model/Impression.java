/*
 * Holds one ad impression: its id, type, reward method, ad unit type and rewarded amount. Values
 * are set only through the constructor and read back through getters. Case-insensitive predicates
 * classify the impression from those strings.
 */
package ly.persona.sdk.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public final class Impression {

    private String impressionId;
    private String type;
    private String rewardMethod;
    private String adUnitType;
    private int rewardedAmount;

    /**
     * Leaves every String field null and rewardedAmount at 0, so every predicate below returns
     * false.
     */
    public Impression() {
    }

    public Impression(@NonNull String impressionId, String type, String rewardMethod, String adUnitType,
                      int rewardedAmount) {
        this.impressionId = impressionId;
        this.type = type;
        this.rewardMethod = rewardMethod;
        this.adUnitType = adUnitType;
        this.rewardedAmount = rewardedAmount;
    }

    public final boolean isRewarded() {
        // Reads adUnitType, not type. Null or empty gives false, and the match ignores case, so
        // "REWARDED_VIDEO" also counts.
        return !TextUtils.isEmpty(adUnitType) && adUnitType.equalsIgnoreCase("rewarded_video");
    }

    public final boolean isRewardedVideo() {
        // Compares type with the camel-case value, unlike isRewarded, which expects the
        // underscored one in adUnitType.
        return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("rewardedVideo");
    }

    public final boolean isRewardedPlayable() {
        return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("playable");
    }

    public final boolean isRewardedOnClientSide() {
        return !TextUtils.isEmpty(rewardMethod) && rewardMethod.equalsIgnoreCase("client");
    }

    public final boolean hasRewardedAmount() {
        // Any non-zero value counts, including negatives; a default-constructed impression gives
        // false.
        return rewardedAmount != 0;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getType() {
        return type;
    }

    public String getRewardMethod() {
        return rewardMethod;
    }

    public String getAdUnitType() {
        return adUnitType;
    }

    public int getRewardedAmount() {
        return rewardedAmount;
    }

    @Override
    public String toString() {
        // Labels the amount rewardAmount rather than using the field name.
        return "Impression{" +
                "impressionId='" + impressionId + '\'' +
                ", type='" + type + '\'' +
                ", rewardMethod='" + rewardMethod + '\'' +
                ", adUnitType='" + adUnitType + '\'' +
                ", rewardAmount=" + rewardedAmount +
                '}';
    }
}
