// Stand-in for SkuDetails of Google's in-app billing sample (TrivialDrive): a product and its price. The stand-in's inventory holds none.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Takes sku and price as given; the sample's class parses them from JSON.
     */
    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
