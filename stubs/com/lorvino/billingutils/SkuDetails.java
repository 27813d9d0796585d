/*
 * Stand-in for the in-app billing helper's product details, written from this app's calls
 * (BuyStarsDialog, ChatActivity): sku, type, title, price and description of one product.
 */
package com.lorvino.billingutils;

public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mDescription;

    public SkuDetails(String itemType, String sku, String title, String price, String description) {
        mItemType = itemType;
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails: sku=" + mSku + " type=" + mItemType + " title=" + mTitle
                + " price=" + mPrice + " description=" + mDescription;
    }
}
