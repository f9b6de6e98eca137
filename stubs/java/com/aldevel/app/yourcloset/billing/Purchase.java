// Stand-in for Google Play in-app billing (the Play Billing Purchase): one owned item.
package com.aldevel.app.yourcloset.billing;

/**
 * An owned item, known by its SKU.
 */
public class Purchase {
    final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }
}
