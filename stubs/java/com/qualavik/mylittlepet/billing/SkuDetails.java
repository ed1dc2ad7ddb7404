// Stand-in for the IAB v3 sample's SkuDetails: a product's listing details.
package com.qualavik.mylittlepet.billing;

/**
 * Takes plain fields rather than the store's JSON, as the sample's does, and has no item type or
 * description.
 */
public class SkuDetails {
    final String mSku, mTitle, mPrice, mPriceCurrencyCode;
    final long mPriceAmountMicros;

    public SkuDetails(String sku, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mPriceAmountMicros = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    @Override
    public String toString() { return "SkuDetails:" + mSku + " " + mPrice; }
}
