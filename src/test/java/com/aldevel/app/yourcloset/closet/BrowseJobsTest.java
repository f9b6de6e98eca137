/*
 * Each test seeds items through AppFixture, starts the main screen, and follows one way of
 * browsing: the category tree, the all-items list, colour groups with their adjustable threshold,
 * and the search screen with its pickers. Actions go through toolbar items (tapMenu) and
 * navigation taps, and results are read from the closet grid only after its query has delivered,
 * since closetItems waits for the fragment, its view and its adapter. Pickers are real activities
 * opened from recorded intents; answer() hands their result back to the caller the way the system
 * would. Most steps idle the main looper after acting so posted work lands before the next
 * assertion.
 */
package com.aldevel.app.yourcloset.closet;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.layOut;
import static com.aldevel.app.yourcloset.AppFixture.open;
import static com.aldevel.app.yourcloset.AppFixture.returnTo;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.text;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.ColorSelectActivity;
import com.aldevel.app.yourcloset.activity.EditItemCategoryActivity;
import com.aldevel.app.yourcloset.activity.ItemDetailSelectActivity;
import com.aldevel.app.yourcloset.activity.ItemSearchActivity;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.fragment.CategorySelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment;
import com.aldevel.app.yourcloset.activity.fragment.ColorSelectFragment;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.Tag;
import com.aldevel.app.yourcloset.model.TagItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;
import com.aldevel.app.yourcloset.view.adapter.ClosetItemAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J3-J6: browsing the closet by category, all clothes, colour group and search filter. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * Drains background work after every test so it cannot leak into the next one.
     */
    @After
    public void settleBackgroundWork() {
        settle();
    }

    private static final int NAVY = Color.rgb(0, 0, 200); // 24 from BLUE in Lab: its own group at the default 17

    @Test
    public void j3_categoryTreeShowsCountsAndOpensTheCategorysItems() {
        int tshirts = categoryId("T-Shirts");
        int red = addItem(tshirts, Color.RED);
        // Blue is added after red and carries RED as its second colour, which the colour-box check
        // below must ignore.
        int blue = addItem(tshirts, Color.BLUE, Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        MainActivity main = startMain();

        assertTrue(content(main) instanceof CategorySelectFragment);
        ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        // The group is found by its header text, not by a fixed index.
        int tops = group(tree, "Tops");
        // Passing a null convertView inflates a fresh row, so its text can be read without laying
        // the list out.
        View topsRow = tree.getExpandableListAdapter().getGroupView(tops, false, null, tree);
        assertEquals("2 items", text(topsRow, R.id.category_list_header_count));
        String newestThumb = ClosetItemQueries.queryItem(app().getContentResolver(), blue).thumbnailLocation;
        // The Tops icon is the thumbnail of blue, the item added last to that group.
        assertEquals(newestThumb, ((Category) tree.getExpandableListAdapter().getGroup(tops)).iconLocation);
        int shirts = child(tree, tops, "T-Shirts");
        assertEquals("2 items", text(childRow(tree, tops, shirts), R.id.category_list_item_count));
        // Child 0 of every group is the "All items in X" row, used below for Bottoms.
        assertEquals("All items in Tops", text(childRow(tree, tops, 0), R.id.category_list_item));

        clickChild(tree, tops, shirts);
        assertEquals("T-Shirts", main.getTitle().toString());
        // Blue, added last, comes first.
        assertEquals(Arrays.asList(blue, red), ids(closetItems(main)));
        List<Integer> colorBoxes = new ArrayList<>();
        for (ClosetItem item : closetItems(main)) colorBoxes.add(((ColorDrawable) item.itemColorView.getBackground()).getColor());
        // Blue's cell shows BLUE, not its second colour RED.
        assertEquals(Arrays.asList(Color.BLUE, Color.RED), colorBoxes); // each cell shows its primary colour

        // back to the tree from the closet's menu; the "all items in X" row filters by the parent category
        tapMenu(main, R.id.action_filter_category);
        // Looked up again because the filter action shows the category screen anew.
        tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        // Child 0 filters by the whole parent category, so the jeans item appears under Bottoms.
        clickChild(tree, group(tree, "Bottoms"), 0);
        assertEquals("Bottoms", main.getTitle().toString());
        assertEquals(Collections.singletonList(jeans), ids(closetItems(main)));
    }

    @Test
    public void j4_allClothesFromHomeMenuAndNavIncludeImportedItems() {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        // Category 0 adds an item with no category, which the grid marks with the imported box.
        int imported = addItem(0, Color.GREEN);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        MainActivity main = startMain();

        tapMenu(main, R.id.action_remove_filter);
        assertEquals("All Items", main.getTitle().toString());
        List<ClosetItem> all = closetItems(main);
        assertEquals(Arrays.asList(imported, shirt, jeans), ids(all)); // no category sorts first
        RecyclerView grid = (RecyclerView) content(main).getView();
        // Row 0 is the uncategorised item, so its box is shown; the shirt at row 1 keeps it
        // invisible.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_imported_box).getVisibility());
        assertEquals(View.INVISIBLE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_imported_box).getVisibility());

        // nav_closet drops a category filter that is in place
        tapNav(main, R.id.nav_closet_category);
        ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        int tops = group(tree, "Tops");
        clickChild(tree, tops, child(tree, tops, "T-Shirts"));
        assertEquals(Collections.singletonList(shirt), ids(closetItems(main)));
        tapNav(main, R.id.nav_closet);
        assertEquals("All Items", main.getTitle().toString());
        assertEquals(Arrays.asList(imported, shirt, jeans), ids(closetItems(main)));
    }

    @Test
    public void j5_colourGroupsFollowTheThresholdAndFilterTheCloset() {
        int tshirts = categoryId("T-Shirts");
        int jeansCat = categoryId("Jeans");
        int red = addItem(tshirts, Color.RED);
        int blue = addItem(tshirts, Color.BLUE);
        int navy = addItem(jeansCat, NAVY);
        int redBlue = addItem(jeansCat, Color.RED, Color.BLUE);
        MainActivity main = startMain();

        tapNav(main, R.id.nav_closet_color);
        ColorSelectFragment colors = (ColorSelectFragment) content(main);
        // Four items give five memberships: redBlue counts in both the red and blue groups, since
        // either of its colours places it there.
        assertEquals(Arrays.asList("2 items", "2 items", "1 items"), groupCounts(colors, 3)); // red, blue, navy

        tapMenu(main, R.id.action_change_color_threshold);
        // The threshold control only appears after the menu action.
        assertEquals(View.VISIBLE, colors.thresholdView.getVisibility());
        SeekBar bar = (SeekBar) colors.getView().findViewById(R.id.color_threshold);
        bar.setProgress(90); // threshold 90/3+5 = 35
        // setProgress alone does not regroup; calling onStopTrackingTouch does what a user letting
        // go of the bar would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(Arrays.asList("2 items", "3 items"), groupCounts(colors, 2)); // navy joins blue
        // Saving stores the new threshold under "color_threshold" and hides the control again.
        colors.getView().findViewById(R.id.save_color_threshold).performClick();
        assertEquals(35, PreferenceManager.getDefaultSharedPreferences(app()).getInt("color_threshold", 0));
        assertEquals(View.GONE, colors.thresholdView.getVisibility());

        // Row 1 of the two groups is blue, which now also holds navy and redBlue.
        groupRows(colors, 2).get(1).performClick(); // the blue group
        ShadowLooper.idleMainLooper();
        assertEquals("Results", main.getTitle().toString());
        assertEquals(Arrays.asList(blue, redBlue, navy), ids(closetItems(main)));
    }

    @Test
    public void j6_searchByTagCategoryAndColourThenClear() {
        int tshirts = categoryId("T-Shirts");
        int redSummer = addItem(tshirts, Color.RED);
        int blueSummer = addItem(tshirts, Color.BLUE);
        int blueJeansSummer = addItem(categoryId("Jeans"), Color.BLUE);
        int blueNoSeason = addItem(tshirts, Color.BLUE);
        Tag summer = seasonTag("Summer");
        // Tags are saved against each item's uuid, not its id; blueNoSeason gets no season.
        for (int id : new int[]{redSummer, blueSummer, blueJeansSummer}) {
            String uuid = ClosetItemQueries.queryItem(app().getContentResolver(), id).uuid;
            TagItem.saveItemTags(app().getContentResolver(), uuid, Collections.singletonList(summer), "item_detail_season", "ITEM");
        }
        MainActivity main = startMain();

        tapMenu(main, R.id.action_search);
        ShadowActivity.IntentForResult searchRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, searchRequest.requestCode);
        ItemSearchActivity search = open(searchRequest.intent, ItemSearchActivity.class);

        search.findViewById(R.id.item_season).performClick();
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        ItemDetailSelectActivity seasons = open(request.intent, ItemDetailSelectActivity.class);
        // The rows exist only after rows() has laid the list out; "Summer" is chosen by its text,
        // then Apply finishes the picker.
        rowWithText(rows((RecyclerView) seasons.findViewById(R.id.item_detail_select_values)), "Summer").performClick();
        seasons.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_detail_select_apply));
        answer(search, request, seasons);
        assertEquals("Summer", text(search.getWindow().getDecorView(), R.id.item_season_value));

        search.findViewById(R.id.item_category).performClick();
        request = shadowOf(search).getNextStartedActivityForResult();
        // The category picker is EditItemCategoryActivity opened in "search_select" mode,
        // returning a choice instead of editing an item.
        assertEquals("search_select", request.intent.getStringExtra("action"));
        EditItemCategoryActivity categories = open(request.intent, EditItemCategoryActivity.class);
        ExpandableListView tree = (ExpandableListView) categories.findViewById(R.id.expandableListView);
        int tops = group(tree, "Tops");
        clickChild(tree, tops, child(tree, tops, "T-Shirts"));
        answer(search, request, categories);
        assertEquals("T-Shirts", text(search.getWindow().getDecorView(), R.id.item_category_value));

        search.findViewById(R.id.item_detail_color).performClick();
        request = shadowOf(search).getNextStartedActivityForResult();
        ColorSelectActivity colorPicker = open(request.intent, ColorSelectActivity.class);
        ColorSelectFragment colors = (ColorSelectFragment) colorPicker.getSupportFragmentManager().findFragmentById(R.id.color_select_frame);
        // With the default threshold there are two groups here, red then blue; row 1 picks blue.
        groupRows(colors, 2).get(1).performClick(); // red, blue
        answer(search, request, colorPicker);

        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_search_apply));
        assertTrue(search.isFinishing());
        returnTo(main, searchRequest.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Results", main.getTitle().toString());
        // Only blueSummer meets all three filters: redSummer fails on colour, blueJeansSummer on
        // category, blueNoSeason on season.
        assertEquals(Collections.singletonList(blueSummer), ids(closetItems(main)));

        // clear, then apply the empty search: the whole closet again
        tapMenu(main, R.id.action_search);
        searchRequest = shadowOf(main).getNextStartedActivityForResult();
        search = open(searchRequest.intent, ItemSearchActivity.class);
        // The search screen reopens with the filter applied last time already filled in.
        assertEquals("Summer", text(search.getWindow().getDecorView(), R.id.item_season_value));
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_clear_filter));
        assertEquals("", text(search.getWindow().getDecorView(), R.id.item_season_value));
        // Applying with every filter cleared returns to the unfiltered closet titled "All Items".
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_search_apply));
        returnTo(main, searchRequest.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("All Items", main.getTitle().toString());
        assertEquals(Arrays.asList(blueNoSeason, blueSummer, redSummer, blueJeansSummer), ids(closetItems(main)));
    }

    // ---- steps private to these jobs ----

    private static Fragment content(MainActivity main) {
        // Whatever fragment currently fills the main content frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a toolbar action of the main screen; it must be shown on the current screen. */
    private static void tapMenu(MainActivity main, int id) {
        // Idles first so menu updates posted by the last screen change have run; the visibility
        // check fails if the action is hidden.
        ShadowLooper.idleMainLooper();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible());
        main.onOptionsItemSelected(new RoboMenuItem(id));
        // Idles again so the fragment change the action triggers has taken effect.
        ShadowLooper.idleMainLooper();
    }

    /** Hands a finished picker's result back to the screen that started it. */
    private static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity picker) {
        // A picker must have finished with RESULT_OK before its result intent is passed on.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static Tag seasonTag(String name) {
        // Looks up the season tag row with this text; get(0) fails if no such tag is stored.
        android.database.Cursor c = app().getContentResolver().query(
                com.aldevel.app.yourcloset.storage.ClosetContentProvider.tagUri, Tag.PROJECTION,
                "tag_type=? and tag_text=?", new String[]{"item_detail_season", name}, null);
        Tag tag = Tag.MAPPER(c).get(0);
        c.close();
        return tag;
    }

    private static int group(ExpandableListView tree, String name) {
        // Returns the first group whose header text matches, else fails the test.
        for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++) {
            View v = tree.getExpandableListAdapter().getGroupView(g, false, null, tree);
            if (name.equals(text(v, R.id.category_list_header))) return g;
        }
        throw new AssertionError("no group " + name);
    }

    private static View childRow(ExpandableListView tree, int group, int child) {
        return tree.getExpandableListAdapter().getChildView(group, child, false, null, tree);
    }

    private static int child(ExpandableListView tree, int group, String name) {
        // Same search within one group's children; child 0 is the "All items" row.
        for (int c = 0; c < tree.getExpandableListAdapter().getChildrenCount(group); c++) {
            if (name.equals(text(childRow(tree, group, c), R.id.category_list_item))) return c;
        }
        throw new AssertionError("no child " + name);
    }

    /** Taps a child row the way the list view reports it. */
    private static void clickChild(ExpandableListView tree, int group, int child) {
        // A child has a flat list position only while its group is expanded, so it is expanded
        // before the position is computed.
        tree.expandGroup(group);
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Clicks with no row view and passes the child index as the id.
        tree.performItemClick(null, flat, child);
        ShadowLooper.idleMainLooper();
    }

    /** Lays a list out on a phone-sized screen and returns its rows in adapter order. */
    private static List<View> rows(RecyclerView list) {
        // Rows get view holders only after layout; without it findViewHolderForAdapterPosition
        // returns null.
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static View rowWithText(List<View> rows, String text) {
        for (View row : rows) {
            if (text.equals(text(row, R.id.item_detail_select_value))) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** The colour group rows once the fragment's loader has delivered this many groups. */
    private static List<View> groupRows(ColorSelectFragment colors, int count) {
        RecyclerView list = (RecyclerView) colors.getView().findViewById(R.id.color_palette);
        // The loader delivers asynchronously, so this waits until the adapter holds the expected
        // number of groups.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return rows(list);
    }

    private static List<String> groupCounts(ColorSelectFragment colors, int count) {
        List<String> counts = new ArrayList<>();
        for (View row : groupRows(colors, count)) counts.add(text(row, R.id.color_count));
        return counts;
    }

    /** The items the closet grid shows once its query has answered (SqlBrite runs on io()). */
    private static List<ClosetItem> closetItems(MainActivity main) {
        // The grid is read only once the closet fragment is showing, has its view, and has an
        // adapter set.
        waitFor(() -> content(main) instanceof ClosetFragment && content(main).getView() != null
                && ((RecyclerView) content(main).getView()).getAdapter() != null);
        List<ClosetItem> items = new ArrayList<>();
        RecyclerView grid = (RecyclerView) content(main).getView();
        for (View row : rows(grid)) {
            // Maps each laid-out row back to its holder to read the item bound there.
            items.add(((ClosetItemAdapter.ItemViewHolder) grid.getChildViewHolder(row)).getItem());
        }
        return items;
    }

    /**
     * Item ids in the order the grid shows them.
     */
    private static List<Integer> ids(List<ClosetItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (ClosetItem item : items) ids.add(item.id);
        return ids;
    }
}
