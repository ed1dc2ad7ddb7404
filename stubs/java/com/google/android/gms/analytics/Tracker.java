// Stand-in for Google Analytics: a tracker that records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void enableAdvertisingIdCollection(boolean enabled) { }
    public void setScreenName(String screenName) { }
    public void send(Map<String, String> params) { }
}
