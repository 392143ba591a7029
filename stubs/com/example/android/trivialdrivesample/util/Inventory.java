// Stand-in for Inventory of Google's in-app billing sample (TrivialDrive): the purchases and product details a query found.
// With no Play Store here, a query finds neither.
package com.example.android.trivialdrivesample.util;

public class Inventory {
    Inventory() {
    }

    /**
     * Always null; the sample's returns the details the query found for the sku.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
