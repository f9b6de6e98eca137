package com.aldevel.app.yourcloset.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.AppFixture;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ItemPagesJobsTest {

    /** Idles the main looper until the condition holds (Rx io() and Picasso work run on their own threads). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertTrue("condition not reached in 5 s", condition.call());
    }

    /** Calendar date as the app stores it: y*10000 + zero-based month*100 + day. */
    static int calendarDate(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    static void wear(int itemId, int date) {
        ContentValues cv = new ContentValues();
        cv.put("item_id", itemId);
        cv.put("calendar_date", date);
        AppFixture.app().getContentResolver().insert(ClosetContentProvider.calendarItemUri, cv);
    }

    /** Opens the whole closet and taps the grid cell of the item; returns the pager it starts, with its pages bound. */
    static ViewItemPagerActivity tapInCloset(MainActivity main, int itemId) throws Exception {
        AppFixture.tapNav(main, R.id.nav_closet);
        final RecyclerView grid = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.image);
            if (((com.aldevel.app.yourcloset.model.ClosetItem) image.getTag(R.id.image)).id == itemId) {
                cell = image;
            }
        }
        cell.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewItemPagerActivity.class.getName(), intent.getComponent().getClassName());
        return openPager(intent);
    }

    static ViewItemPagerActivity openPager(Intent intent) throws Exception {
        final ViewItemPagerActivity pager = Robolectric.buildActivity(ViewItemPagerActivity.class, intent).setup().get();
        final ViewPager viewPager = pager.findViewById(R.id.item_view_pager);
        waitUntil(() -> viewPager.getAdapter() != null && viewPager.getChildCount() > 0);
        return pager;
    }

    static View currentPage(ViewItemPagerActivity pager) {
        ViewPager viewPager = pager.findViewById(R.id.item_view_pager);
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            ViewPager.LayoutParams lp = (ViewPager.LayoutParams) page.getLayoutParams();
            if (!lp.isDecor && viewPager.getAdapter().getItemPosition(page) != -2 && isCurrent(viewPager, page)) {
                return page;
            }
        }
        return null;
    }

    private static boolean isCurrent(ViewPager viewPager, View page) {
        try {
            java.lang.reflect.Method m = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
            m.setAccessible(true);
            Object info = m.invoke(viewPager, page);
            java.lang.reflect.Field f = info.getClass().getDeclaredField("position");
            f.setAccessible(true);
            return f.getInt(info) == viewPager.getCurrentItem();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // J12: a tap in the closet grid opens the pager on that item, paging through the same filter, with
    // its picture and "last worn" from the calendar.
    @Test
    public void closetTapOpensItemPagerWithPictureAndLastWorn() throws Exception {
        int tShirts = AppFixture.categoryId("T-Shirts");
        int red = AppFixture.addItem(tShirts, Color.RED);
        int blue = AppFixture.addItem(tShirts, Color.BLUE);
        int green = AppFixture.addItem(tShirts, Color.GREEN);
        wear(blue, calendarDate(1));
        wear(green, calendarDate(3));
        MainActivity main = AppFixture.startMain();

        ViewItemPagerActivity pager = tapInCloset(main, blue);

        ViewPager viewPager = pager.findViewById(R.id.item_view_pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        View page = currentPage(pager);
        assertEquals("Yesterday", ((TextView) page.findViewById(R.id.item_last_worn_count)).getText().toString());
        final ImageView image = page.findViewById(R.id.image_view);
        waitUntil(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }
}
