package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.addOutfit;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.wear;
import static com.aldevel.app.yourcloset.AppFixture.wearOutfit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.CalendarItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** J28 calendar of what was worn, J29 packing lists. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPackingJobsTest {

    /** J28: month grid shows the day's first thumbnail and "+N"; the day opens its list; add, skip a duplicate, remove, open. */
    @Test
    public void calendarDayAddsAndRemovesWhatWasWorn() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int outfit = addOutfit(shirt, jeans);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH);
        wear(today, shirt);
        wear(today, jeans);

        MainActivity main = startMain();
        tapNav(main, R.id.nav_calendar);
        GridView grid = (GridView) main.findViewById(R.id.calendar);
        View cell = waitForDayCell(grid, now.get(Calendar.DAY_OF_MONTH));
        assertEquals("+1", ((TextView) cell.findViewById(R.id.additional_item_count)).getText().toString());
        cell.performClick();

        CalendarItemActivity day = Robolectric.buildActivity(CalendarItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> list(day).getChildCount() == 2);

        // add the outfit through the outfit picker, then the shirt again through the closet: refused
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_outfit_calendar));
        pickOutfit(day, outfit);
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_item_calendar));
        pickItem(day, shirt);
        assertEquals(2, rows("calendar_item_b", today));
        assertEquals(1, rows("calendar_look_b", today));
        waitFor(() -> list(day).getChildCount() == 3);

        // remove the jeans: trash, select, trash, confirm
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_trash));
        tapEntry(list(day), "ITEM", jeans);
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_trash));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, rows("calendar_item_b", today));
        waitFor(() -> list(day).getChildCount() == 2);

        // an entry opens its pager
        tapEntry(list(day), "OUTFIT", outfit);
        Intent pager = shadowOf(day).getNextStartedActivity();
        assertEquals(ViewOutfitPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(outfit, pager.getIntExtra("outfit_id", -1));
    }

    // ---- steps ----

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    private static void tapEntry(RecyclerView list, String type, int contentId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.image);
            CalendarItem entry = (CalendarItem) image.getTag(R.id.image);
            if (entry.contentType.equals(type) && entry.content_id == contentId) {
                image.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + type + " " + contentId);
    }

    /** Runs the closet picker (all items) and taps the item; its result goes back to the caller. */
    private static void pickItem(Activity caller, int itemId) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        ClosetActivity closet = Robolectric.buildActivity(ClosetActivity.class, request.intent).setup().get();
        closet.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_filter));
        ShadowLooper.idleMainLooper();
        waitFor(() -> list(closet).getChildCount() > 0);
        RecyclerView grid = list(closet);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.image);
            if (((com.aldevel.app.yourcloset.model.ClosetItem) image.getTag(R.id.image)).id == itemId) {
                image.performClick();
            }
        }
        assertTrue(closet.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(closet).getResultCode(), shadowOf(closet).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs the outfit picker (all outfits) and taps the outfit; its result goes back to the caller. */
    private static void pickOutfit(Activity caller, int outfitId) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        OutfitsPullActivity pull = Robolectric.buildActivity(OutfitsPullActivity.class, request.intent).setup().get();
        pull.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_all_outfits));
        ShadowLooper.idleMainLooper();
        waitFor(() -> list(pull).getChildCount() > 0);
        RecyclerView grid = list(pull);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.image);
            if (((com.aldevel.app.yourcloset.model.Outfit) image.getTag(R.id.image)).id == outfitId) {
                image.performClick();
            }
        }
        assertTrue(pull.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(pull).getResultCode(), shadowOf(pull).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static View waitForDayCell(GridView grid, int dayOfMonth) throws Exception {
        String label = String.valueOf(dayOfMonth);
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                if (label.equals(((TextView) cell.findViewById(R.id.calendar_day_label)).getText().toString())) {
                    found[0] = cell;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static int rows(String table, int date) {
        Uri uri = "calendar_item_b".equals(table) ? ClosetContentProvider.calendarItemUri : ClosetContentProvider.calendarOutfitUri;
        Cursor c = app().getContentResolver().query(uri, null, "calendar_date = ?", new String[]{String.valueOf(date)}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Idles the main looper until the condition holds (loader / Rx io() work), at most 5 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.call()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
