/*
 * Drives the launcher screen under Robolectric: each test builds LaunchActivity, takes the
 * activity it started for a result, and hands a result back to see whether the launcher finishes.
 * The first test also builds the main screen from the launcher's own intent and checks its
 * category tree and the first-run intro before backing out. The second test sends the
 * purchases-updated broadcast and expects the main screen to be requested again. settle() after
 * each test drains leftover background work.
 */
package com.aldevel.app.yourcloset.billing;

import static com.aldevel.app.yourcloset.AppFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.AppIntroActivity;
import com.aldevel.app.yourcloset.activity.LaunchActivity;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.image.ClosetConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J1: the launcher screen checks billing, then opens the home screen on the category tree. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {
    @After
    public void settleBackgroundWork() {
        settle();
    }

    @Test
    public void launchOpensHomeOnCategoryTreeAndClosesWithIt() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity launch = controller.get();
        // Keeps the recorded request so the result given back later is matched against this same
        // intent.
        ShadowActivity.IntentForResult next = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), next.intent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next.intent).setup().get();
        // Lets posted work such as filling the tree run before the adapter is read.
        ShadowLooper.idleMainLooper();
        ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        assertEquals(ClosetConstants.SUBCATEGORIES.size(), tree.getExpandableListAdapter().getGroupCount());
        // The first run also opens the intro tour.
        assertEquals(AppIntroActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Backing out must leave RESULT_OK on the main screen; only that code, handed to the
        // launcher, makes it finish.
        main.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        shadowOf(launch).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void onlyAnOkResultClosesTheLauncherAndPurchasesUpdatedQueriesAgain() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity.IntentForResult first = shadowOf(launch).getNextStartedActivityForResult();
        shadowOf(launch).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the launcher open, ready for the broadcast below.
        assertFalse(launch.isFinishing());

        launch.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // The receiver runs only once the looper idles; it then starts the main screen for a
        // result again.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(),
                shadowOf(launch).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
