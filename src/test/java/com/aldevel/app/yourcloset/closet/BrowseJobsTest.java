package com.aldevel.app.yourcloset.closet;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.fragment.CategorySelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.view.adapter.ClosetItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** J3-J6: browsing the closet by category, all clothes, colour group and search filter. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    @Test
    public void j3_categoryTreeOpensTheCategorysItems() {
        int tshirts = categoryId("T-Shirts");
        int red = addItem(tshirts, Color.RED);
        int blue = addItem(tshirts, Color.BLUE);
        addItem(categoryId("Jeans"), Color.BLUE);
        MainActivity main = startMain();

        ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        assertTrue(content(main) instanceof CategorySelectFragment);
        int tops = groupPosition(tree, "Tops");
        View group = tree.getExpandableListAdapter().getGroupView(tops, false, null, tree);
        assertEquals("2 items", text(group, R.id.category_list_header_count));
        assertNotNull(((ImageView) group.findViewById(R.id.category_list_header_image)).getDrawable());

        tree.expandGroup(tops);
        int shirts = childPosition(tree, tops, "T-Shirts");
        View child = tree.getExpandableListAdapter().getChildView(tops, shirts, false, null, tree);
        assertEquals("2 items", text(child, R.id.category_list_item_count));
        assertEquals("All items in Tops",
                text(tree.getExpandableListAdapter().getChildView(tops, 0, false, null, tree), R.id.category_list_item));

        clickChild(tree, tops, shirts);
        assertEquals("T-Shirts", main.getTitle().toString());
        assertEquals(ids(blue, red), ids(closetItems(main)));
    }

    // ---- steps private to these jobs ----

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int groupPosition(ExpandableListView tree, String name) {
        for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++) {
            View v = tree.getExpandableListAdapter().getGroupView(g, false, null, tree);
            if (name.equals(text(v, R.id.category_list_header))) return g;
        }
        throw new AssertionError("no group " + name);
    }

    private static int childPosition(ExpandableListView tree, int group, String name) {
        for (int c = 0; c < tree.getExpandableListAdapter().getChildrenCount(group); c++) {
            View v = tree.getExpandableListAdapter().getChildView(group, c, false, null, tree);
            if (name.equals(text(v, R.id.category_list_item))) return c;
        }
        throw new AssertionError("no child " + name);
    }

    /** Taps a child row the way the list view reports it. */
    private static void clickChild(ExpandableListView tree, int group, int child) {
        tree.expandGroup(group);
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        tree.performItemClick(null, flat, child);
        ShadowLooper.idleMainLooper();
    }

    /** The items the closet grid shows once its query has answered (SqlBrite runs on io()). */
    private static List<ClosetItem> closetItems(MainActivity main) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            Fragment f = content(main);
            if (f instanceof ClosetFragment && f.getView() != null) {
                RecyclerView grid = (RecyclerView) f.getView();
                if (grid.getAdapter() != null) {
                    ClosetItemAdapter adapter = (ClosetItemAdapter) grid.getAdapter();
                    List<ClosetItem> items = new ArrayList<>();
                    grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                    grid.layout(0, 0, 1080, 1920);
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        ClosetItemAdapter.ItemViewHolder h = (ClosetItemAdapter.ItemViewHolder) grid.findViewHolderForAdapterPosition(i);
                        items.add(h.getItem());
                    }
                    return items;
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("closet grid never filled");
            Thread.yield();
        }
    }

    private static List<Integer> ids(List<ClosetItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (ClosetItem item : items) ids.add(item.id);
        return ids;
    }

    private static List<Integer> ids(int... ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) list.add(id);
        return list;
    }
}
