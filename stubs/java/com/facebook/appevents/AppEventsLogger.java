// Stand-in for Facebook SDK: app events logger that records nothing.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final AppEventsLogger INSTANCE = new AppEventsLogger();

    public static AppEventsLogger newLogger(Context context) { return INSTANCE; }

    /**
     * Every event is dropped here; the Facebook SDK queues and uploads logged events.
     */
    public void logEvent(String eventName) { }
    public void logEvent(String eventName, double valueToSum) { }
    public void logEvent(String eventName, Bundle parameters) { }
    public void logEvent(String eventName, double valueToSum, Bundle parameters) { }
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) { }
}
