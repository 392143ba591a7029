// Stand-in for Purchase of Google's in-app billing sample (TrivialDrive): one owned product. The stand-in's inventory holds none.
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String sku;
    private final String token;
    private final long purchaseTime;
    private final boolean autoRenewing;

    /**
     * Takes the fields directly, unlike the sample's Purchase, which parses them from purchase
     * JSON.
     */
    public Purchase(String sku, String token, long purchaseTime, boolean autoRenewing) {
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: sku=" + sku + ", token=" + token;
    }
}
