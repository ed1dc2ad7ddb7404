// Stand-in for Google Analytics: e-commerce product action, fields unused.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    /**
     * Drops the action and every later setter value, unlike Google Analytics.
     */
    public ProductAction(String action) { }

    public ProductAction setTransactionId(String id) { return this; }
    public ProductAction setTransactionAffiliation(String affiliation) { return this; }
    public ProductAction setTransactionRevenue(double revenue) { return this; }
    public ProductAction setTransactionTax(double tax) { return this; }
    public ProductAction setTransactionShipping(double shipping) { return this; }
}
