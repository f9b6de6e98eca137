// Stand-in for Google Play in-app billing (the Play Billing broadcast receiver for com.android.vending.billing.PURCHASES_UPDATED).
package com.aldevel.app.yourcloset.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for com.android.vending.billing.PURCHASES_UPDATED; tells its listener that the
 * purchases may have changed.
 */
public class BillingReceiver extends BroadcastReceiver {

    public interface BillingUpdateListener {
        void onBillingBroadcast();
    }

    private final BillingUpdateListener mListener;

    public BillingReceiver(BillingUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.onBillingBroadcast();
        }
    }
}
