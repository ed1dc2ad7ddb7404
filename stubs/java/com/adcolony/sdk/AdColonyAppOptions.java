// Stand-in for AdColony SDK: app options.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    String userId;

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }
}
