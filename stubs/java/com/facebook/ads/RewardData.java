// Stand-in for Facebook Audience Network: reward data.
package com.facebook.ads;

public class RewardData {
    public RewardData(String userId, String currency) {
    }
}
