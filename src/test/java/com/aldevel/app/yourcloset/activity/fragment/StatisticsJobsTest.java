package com.aldevel.app.yourcloset.activity.fragment;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.addOutfit;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.contentList;
import static com.aldevel.app.yourcloset.AppFixture.open;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.text;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static com.aldevel.app.yourcloset.AppFixture.wear;
import static com.aldevel.app.yourcloset.AppFixture.wearOutfit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.view.adapter.ItemStatsAdapter;
import com.aldevel.app.yourcloset.view.adapter.OutfitStatsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J30: the statistics screen, its drill-down lists and the pagers they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatisticsJobsTest {
    @After
    public void settleBackgroundWork() {
        settle();
    }

    private int a, b, c, d, e, o1, o2, o3;

    /**
     * Five clothes worth 250 in all; outfits o1 {a,b,c} worn twice, o2 {a} worn once, o3 {b,c} never; c worn twice
     * and d once on their own. Wears: a 3, b 2, c 4, d 1, e 0; cost per wear a 10, b 50, c 5, d 40.
     */
    private MainActivity closetWithHistory() {
        int tee = categoryId("T-Shirts");
        a = itemCosting(tee, 30);
        b = itemCosting(tee, 100);
        c = itemCosting(tee, 20);
        d = itemCosting(tee, 40);
        e = itemCosting(tee, 60);
        o1 = addOutfit(a, b, c);
        o2 = addOutfit(a);
        o3 = addOutfit(b, c);
        wearOutfit(20240101, o1);
        wearOutfit(20240102, o1);
        wearOutfit(20240103, o2);
        wear(20240104, c);
        wear(20240105, c);
        wear(20240106, d);
        return startMain();
    }

    @Test
    public void statsShowTotalsAndBestValueListOpensItsPager() {
        MainActivity main = closetWithHistory();
        tapNav(main, R.id.nav_stats);

        assertEquals("250", text(main, R.id.total_value_of_closet));
        assertEquals("5", text(main, R.id.total_number_of_clothes));
        assertEquals("3", text(main, R.id.total_number_of_outfits));
        assertEquals("2", text(main, R.id.avg_items_per_outfit));
        assertEquals("2", text(main, R.id.number_of_clothes_never_used));
        assertEquals("1", text(main, R.id.number_of_outfits_never_used));

        RecyclerView rows = drillDown(main, R.id.best_value_clothes, 4);
        assertEquals(app().getString(R.string.activity_title_best_value_clothes), screen.getTitle().toString());
        assertEquals(Arrays.asList(c, a, d, b), ids(rows));
        assertEquals("5.00 per wear", label(rows, 0));
        assertEquals("50.00 per wear", label(rows, 3));

        // The second row (a) opens the item pager on the same list, at a's page.
        ViewPager pages = openPager(rows, 1, 3, R.id.item_view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void drillDownsKeepTheirRulesAndOrders() {
        MainActivity main = closetWithHistory();
        tapNav(main, R.id.nav_stats);

        // Most worn leaves never-worn e out; least worn lists everything, e first; never in an outfit: newest first.
        assertEquals(Arrays.asList(c, a, b, d), ids(drillDown(main, R.id.most_worn_clothes, 4)));
        assertEquals(Arrays.asList(e, d, b, a, c), ids(drillDown(main, R.id.least_worn_clothes, 5)));
        assertEquals(Arrays.asList(e, d), ids(drillDown(main, R.id.clothes_never_used_in_outfits, 2)));

        // Outfits: never worn only o3; least worn o3, o2, o1 with their counts, and o1 opens the outfit pager there.
        assertEquals(Arrays.asList(o3), ids(drillDown(main, R.id.outfits_never_worn, 1)));
        RecyclerView rows = drillDown(main, R.id.least_worn_outfits, 3);
        assertEquals(Arrays.asList(o3, o2, o1), ids(rows));
        assertEquals("Worn 2 times", label(rows, 2));
        ViewPager pages = openPager(rows, 2, 2, R.id.outfit_view_pager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(2, pages.getCurrentItem());
    }

    /** The drill-down screen last opened. */
    private Activity screen;

    /** Sets the item's cost the way the item details screen saves it. */
    private static int itemCosting(int categoryId, float cost) {
        int id = addItem(categoryId, Color.BLUE);
        ClosetItem item = ClosetItem.getItemById(app().getContentResolver(), id);
        item.cost = cost;
        ClosetItem.saveItemCost(app(), item);
        return id;
    }

    /** Taps a statistic and returns the list its drill-down screen shows once its loader has delivered count rows. */
    private RecyclerView drillDown(MainActivity main, int entry, int count) {
        main.findViewById(entry).performClick();
        screen = open(shadowOf(main).getNextStartedActivity());
        RecyclerView rows = contentList((AppCompatActivity) screen);
        waitFor(() -> rows.getAdapter().getItemCount() == count);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    /** Taps a row's picture: the pager opens with the list's stats_mode and shows its pages once loaded. */
    private ViewPager openPager(RecyclerView rows, int position, int statsMode, int pagerId) {
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_image).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(statsMode, intent.getIntExtra("stats_mode", -1));
        ViewPager pages = (ViewPager) open(intent).findViewById(pagerId);
        waitFor(() -> pages.getAdapter() != null);
        return pages;
    }

    /** Item or outfit ids of the rows, in list order. */
    private static List<Integer> ids(RecyclerView rows) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            ids.add(row instanceof ItemStatsAdapter.ItemStatsViewHolder ? ((ItemStatsAdapter.ItemStatsViewHolder) row).item.id
                    : ((OutfitStatsAdapter.ItemStatsViewHolder) row).outfit.id);
        }
        return ids;
    }

    private static String label(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_label))
                .getText().toString();
    }
}
