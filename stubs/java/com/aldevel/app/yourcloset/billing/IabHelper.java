// Stand-in for Google Play in-app billing (the Play Billing IabHelper); Play is not served here, so setup succeeds and the inventory holds no purchase (unpaid).
package com.aldevel.app.yourcloset.billing;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Answers as Google Play would for a user who bought nothing: setup succeeds and every inventory
 * query returns {@link #inventory}, which holds no purchase. The listeners are called at once on
 * the calling thread.
 */
public class IabHelper {
    /**
     * The items this stand-in reports as owned; empty, so the app runs unpaid.
     */
    static final Inventory inventory = new Inventory();

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging() {
        mDebugLog = true;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        logDebug("Starting in-app billing setup.");
        mSetupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener, boolean querySkuDetails,
                                    List<String> moreSkus) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        }
        logDebug("Querying owned items.");
        if (listener != null) {
            listener.onQueryInventoryFinished(
                    new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
