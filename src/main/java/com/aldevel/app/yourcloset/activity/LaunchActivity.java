/*
 * Checks the user's in-app purchases before handing over to MainActivity. onCreate starts the
 * billing helper; once setup succeeds, it registers a receiver for purchase-update broadcasts and
 * queries the inventory. The shared inventoryListener records whether a premium purchase is owned,
 * unlocks AccessGuard if so, and starts MainActivity for result. The same listener serves
 * re-queries triggered by the broadcast. Any failure shows a dialog that closes the activity, and
 * onDestroy releases the receiver and the helper.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.billing.BillingReceiver;
import com.aldevel.app.yourcloset.billing.IabHelper;
import com.aldevel.app.yourcloset.billing.IabResult;
import com.aldevel.app.yourcloset.billing.Inventory;
import com.aldevel.app.yourcloset.billing.Purchase;
import com.aldevel.app.yourcloset.image.AccessGuard;

public class LaunchActivity extends android.support.v7.app.AppCompatActivity implements
        BillingReceiver.BillingUpdateListener {
    /**
     * Set from the latest inventory query; it is true only when a 'premium' purchase is owned.
     */
    boolean isPremium = false;
    private IabHelper iabHelper;
    private BillingReceiver billingReceiver;
    IabHelper.QueryInventoryFinishedListener inventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.d("LaunchActivity", "Query inventory finished.");
            // The helper is nulled in onDestroy, so a result that arrives after the activity is
            // gone is dropped here.
            if (iabHelper == null) return;
            if (result.isFailure()) {
                showErrorDialog("Failed to query inventory: " + result);
                return;
            }

            Log.d("LaunchActivity", "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase("premium");
            isPremium = (premiumPurchase != null);

            // Only a premium result calls AccessGuard.allow; a non-premium one makes no call to
            // it.
            if (isPremium) AccessGuard.allow();

            Log.d("LaunchActivity", "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));

            Intent intent = new Intent(getApplication(), MainActivity.class);
            // Every successful query, including one triggered by the purchases broadcast, ends by
            // starting MainActivity with request code 0, which onActivityResult waits for.
            startActivityForResult(intent, 0);

            Log.d("LaunchActivity", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Handle alerts for the user
    final void showErrorDialog(String message) {
        // Both the OK button and cancelling the dialog finish this activity, so any billing setup
        // or query error ends the launch screen.
        Log.e("LaunchActivity", "Error: " + message);
        String msg = "Error: " + message;
        AlertDialog.Builder bld = new AlertDialog.Builder(LaunchActivity.this);
        bld.setMessage(msg);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        Log.d("LaunchActivity", "Showing alert dialog: " + msg);
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        bld.create().show();
    }

    @Override
    public void onBillingBroadcast() {
        Log.d("LaunchActivity", "Received broadcast notification. Querying inventory.");
        try {
            // Re-queries the owned purchases when the store reports a change; the result goes to
            // inventoryListener, just like the first query.
            iabHelper.queryInventoryAsync(inventoryListener, false, null);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showErrorDialog("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("LaunchActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Once MainActivity returns OK, this launch screen closes too; any other result keeps it
        // open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        /*
         * Now create the iabHelper object. Initialize it with the app's context and the public key.
         */
        Log.d("LaunchActivity", "Creating IAB helper.");
        this.iabHelper = new IabHelper(this, base64EncodedPublicKey);

        this.iabHelper.enableDebugLogging();

        Log.d("LaunchActivity", "Starting setup.");
        this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("LaunchActivity", "Setup finished.");

                // A failed setup stops here, before the receiver is registered, which is why
                // billingReceiver can still be null in onDestroy.
                if (!result.isSuccess()) {
                    showErrorDialog("Problem setting up in-app billing: " + result);
                    return;
                }

                // The helper may have been disposed in the meantime
                if (iabHelper == null) return;

                billingReceiver = new BillingReceiver(LaunchActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(billingReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff owned by the user.
                Log.d("LaunchActivity", "Setup successful. Querying inventory.");
                try {
                    iabHelper.queryInventoryAsync(inventoryListener, false, null);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showErrorDialog("Error querying inventory. Another async operation in progress.");
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered before the helper is disposed and nulled. That null is what
        // the listeners check to ignore late callbacks.
        if (this.billingReceiver != null) {
            unregisterReceiver(this.billingReceiver);
        }

        Log.d("LaunchActivity", "Destroying helper.");
        if (this.iabHelper != null) {
            this.iabHelper.dispose();
            this.iabHelper = null;
        }
    }

}
