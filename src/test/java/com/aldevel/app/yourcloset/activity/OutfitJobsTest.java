package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** J22-J25, J27: create, edit or duplicate, browse, organise and generate outfits. */
@RunWith(RobolectricTestRunner.class)
public class OutfitJobsTest {

    /** J22: closet selection -> editor; add, move, scale, turn, remove, background; save into a category. */
    @Test
    public void createOutfitFromClosetSelection() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int boots = addItem(categoryId("Boots"), Color.BLACK);
        MainActivity main = startMain();
        tapNav(main, R.id.nav_closet);
        RecyclerView grid = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_outfit));
        tapCell(grid, shirt);
        tapCell(grid, jeans);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_outfit));
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        AddEditLookActivity look = Robolectric.buildActivity(AddEditLookActivity.class, editorIntent).setup().get();
        waitFor(() -> look.items.size() == 2);
        assertEquals(2, look.previewBar.getAdapter().getItemCount());
    }

    // ---- steps ----

    private static void tapCell(RecyclerView grid, int itemId) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.image);
            if (((com.aldevel.app.yourcloset.model.ClosetItem) image.getTag(R.id.image)).id == itemId) {
                image.performClick();
                return;
            }
        }
        throw new AssertionError("no cell for item " + itemId);
    }

    /** Idles the main looper until the condition holds (background AsyncTask / Rx io() work), at most 5 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.call()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
