// Stand-in for Google Play in-app billing (the Play Billing Inventory): the items the user owns.
package com.aldevel.app.yourcloset.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned items by SKU. Nothing in the app adds to it, so it stays empty (unpaid).
 */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * The purchase of the given SKU, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
