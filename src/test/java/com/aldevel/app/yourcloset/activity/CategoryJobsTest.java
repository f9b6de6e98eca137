/*
 * Robolectric tests that edit the clothing and outfit category trees through the editor screens,
 * then check both the stored rows and the tree the main screen rebuilds. Each test starts the main
 * screen, opens an editor for a result with openEditor, and acts on the editor's RecyclerView rows
 * through row, answer and drag. It then returns with back, which replays the lifecycle calls the
 * main screen gets when it comes back on top, result included. ids and parentAndOrder read names,
 * parents and sort orders through the content provider, while tree and children read the adapter
 * behind the main screen's ExpandableListView.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.addOutfit;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.OutfitCategory;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J21 and J26: editing the clothing and the outfit category trees. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoryJobsTest {
    /**
     * JUnit runs this after every test, passed or failed, so work a test left behind is let finish
     * before the next one starts.
     */
    @After
    public void settleBackgroundWork() {
        settle();
    }

    @Test
    public void editClothingCategoriesAndTheCategoryScreenShowsThem() {
        MainActivity main = startMain();
        // The clothing editor must be started with request code 2; openEditor asserts this before
        // building the editor from the recorded intent.
        EditCategoryActivity edit = openEditor(main, R.id.action_edit_category, 2, EditCategoryActivity.class);

        // Adding a parent opens the name dialog with an empty field, which answer checks before
        // typing the new name.
        shadowOf(edit).clickMenuItem(R.id.action_add_parent_category);
        answer(edit, "", "Sportswear");
        // The add button on the new group's row opens the same dialog, this time for a subcategory
        // under Sportswear.
        row(edit, "Sportswear").findViewById(R.id.add_category_for_group_button).performClick();
        answer(edit, "", "Leggings");
        // Renaming opens the dialog prefilled with the current name, so answer expects "T-Shirts"
        // to be shown.
        row(edit, "T-Shirts").findViewById(R.id.edit_category_button).performClick();
        answer(edit, "T-Shirts", "Tees");
        drag(edit, "Tees", -1);       // above Sweaters, within Tops
        drag(edit, "Sleeveless", 1);  // past the Bottoms header onto Shorts: moves to Bottoms, first
        // The editor's result carries data_updated, and the main screen is expected to reload its
        // tree from it.
        back(main, edit);

        // ids gives [_id, sort_order] pairs, so sportswear[0] is the new group's id and
        // sportswear[1] its sort order.
        int[] sportswear = ids(ClosetContentProvider.parentCategoryUri, "parent_category", "Sportswear");
        int tops = ids(ClosetContentProvider.parentCategoryUri, "parent_category", "Tops")[0];
        int bottoms = ids(ClosetContentProvider.parentCategoryUri, "parent_category", "Bottoms")[0];
        // The new group gets sort order 9, and the tree below shows it as group index 8 of 9.
        assertEquals(9, sportswear[1]);
        assertArrayEquals(new int[]{sportswear[0], 1}, parentAndOrder(ClosetContentProvider.categoryUri, "category", "Leggings"));
        assertArrayEquals(new int[]{tops, 3}, parentAndOrder(ClosetContentProvider.categoryUri, "category", "Tees"));
        assertArrayEquals(new int[]{tops, 4}, parentAndOrder(ClosetContentProvider.categoryUri, "category", "Sweaters"));
        assertArrayEquals(new int[]{bottoms, 0}, parentAndOrder(ClosetContentProvider.categoryUri, "category", "Sleeveless"));

        // The tree is read only after back() has delivered the result and idled the looper, so it
        // reflects the reload.
        ExpandableListAdapter tree = tree(main);
        assertEquals(9, tree.getGroupCount());
        assertEquals("Sportswear", ((Category) tree.getGroup(8)).name);
        // Child 0 of every group is the "All Items" entry, so Tees at sort order 3 shows at child
        // index 3, after the Tees drag moved it above Sweaters.
        assertEquals(Arrays.asList("All Items", "Blazers", "Shirts", "Tees", "Sweaters"), children(tree, 0));
        assertEquals(Arrays.asList("All Items", "Sleeveless", "Shorts", "Trousers", "Skirts", "Jeans"), children(tree, 1));
        assertEquals(Arrays.asList("All Items", "Leggings"), children(tree, 8));
    }

    @Test
    public void editOutfitCategoriesAndTheOutfitScreenShowsThem() {
        MainActivity main = startMain();
        // The outfit editor's menu entry is on the looks screen, so the test switches there first.
        tapNav(main, R.id.nav_looks);
        // The outfit editor uses request code 6 rather than 2.
        EditOutfitCategoryActivity edit = openEditor(main, R.id.action_edit_outfit_category, 6, EditOutfitCategoryActivity.class);

        shadowOf(edit).clickMenuItem(R.id.action_add_parent_category);
        answer(edit, "", "Holidays");
        row(edit, "Holidays").findViewById(R.id.add_category_for_group_button).performClick();
        answer(edit, "", "Beach");
        row(edit, "Fall").findViewById(R.id.edit_category_button).performClick();
        answer(edit, "Fall", "Autumn");
        drag(edit, "Spring", -1);  // up past All Seasons' occasions onto All Seasons: the two seasons swap
        back(main, edit);

        // Outfit tables keep names in a column called "name" for both parents and subcategories.
        int[] holidays = ids(ClosetContentProvider.parentOutfitCategoryUri, "name", "Holidays");
        assertEquals(6, holidays[1]);
        assertArrayEquals(new int[]{holidays[0], 1},
                parentAndOrder(ClosetContentProvider.outfitCategoryUri, "name", "Beach"));
        // After the swap Spring holds sort order 1 and All Seasons 2; the renamed Autumn keeps
        // order 4.
        assertEquals(1, ids(ClosetContentProvider.parentOutfitCategoryUri, "name", "Spring")[1]);
        assertEquals(2, ids(ClosetContentProvider.parentOutfitCategoryUri, "name", "All Seasons")[1]);
        assertEquals(4, ids(ClosetContentProvider.parentOutfitCategoryUri, "name", "Autumn")[1]);

        ExpandableListAdapter tree = tree(main);
        List<String> seasons = new ArrayList<>();
        // Group names are collected in display order, so the list compares the whole season
        // sequence at once.
        for (int g = 0; g < tree.getGroupCount(); g++) {
            seasons.add(((OutfitCategory) tree.getGroup(g)).name);
        }
        assertEquals(Arrays.asList("Spring", "All Seasons", "Summer", "Autumn", "Winter", "Holidays"), seasons);
        // Holidays is the sixth group (index 5); its children start with the "All Outfits" entry.
        assertEquals(Arrays.asList("All Outfits", "Beach"), children(tree, 5));
    }

    @Test
    public void onlyEmptyCategoriesCanBeDeleted() {
        addOutfit(addItem(categoryId("T-Shirts"), Color.RED));  // the outfit is filed under All Seasons / Day
        MainActivity main = startMain();
        EditCategoryActivity edit = openEditor(main, R.id.action_edit_category, 2, EditCategoryActivity.class);

        // Tops holds T-Shirts, which holds the item, so deleting the parent is refused with a
        // toast.
        row(edit, "Tops").findViewById(R.id.delete_category_button).performClick();
        assertEquals(app().getString(R.string.toast_message_edit_category_not_empty), ShadowToast.getTextOfLatestToast());
        // The subcategory itself holds the item, so it gets the subcategory toast instead.
        row(edit, "T-Shirts").findViewById(R.id.delete_category_button).performClick();
        assertEquals(app().getString(R.string.toast_message_edit_sub_category_not_empty), ShadowToast.getTextOfLatestToast());
        // Jackets and Coats are emptied out of Outerwear first, which lets Outerwear itself be
        // deleted.
        row(edit, "Jackets").findViewById(R.id.delete_category_button).performClick();
        row(edit, "Coats").findViewById(R.id.delete_category_button).performClick();
        row(edit, "Outerwear").findViewById(R.id.delete_category_button).performClick();
        // ids returns two ints per row, so length / 2 counts matching rows; one row means nothing
        // was deleted.
        assertEquals(1, ids(ClosetContentProvider.parentCategoryUri, "parent_category", "Tops").length / 2);
        assertEquals(1, ids(ClosetContentProvider.categoryUri, "category", "T-Shirts").length / 2);
        assertNull(ids(ClosetContentProvider.parentCategoryUri, "parent_category", "Outerwear"));
        assertNull(ids(ClosetContentProvider.categoryUri, "category", "Jackets"));
        assertEquals(1, ids(ClosetContentProvider.categoryUri, "category", "Coats").length / 2);  // the Wish list one

        back(main, edit);
        // Eight seeded groups (nine after the first test's addition) lose Outerwear, leaving
        // seven.
        assertEquals(7, tree(main).getGroupCount());

        tapNav(main, R.id.nav_looks);
        EditOutfitCategoryActivity outfits = openEditor(main, R.id.action_edit_outfit_category, 6, EditOutfitCategoryActivity.class);
        // The fixture's outfit is filed under Day, so the delete is refused with the subcategory
        // toast.
        row(outfits, "Day").findViewById(R.id.delete_category_button).performClick();
        assertEquals(app().getString(R.string.toast_message_edit_sub_category_not_empty), ShadowToast.getTextOfLatestToast());
        row(outfits, "Work").findViewById(R.id.delete_category_button).performClick();
        // Day keeps all five rows while Work loses one, leaving four.
        assertEquals(5, ids(ClosetContentProvider.outfitCategoryUri, "name", "Day").length / 2);
        assertEquals(4, ids(ClosetContentProvider.outfitCategoryUri, "name", "Work").length / 2);
    }

    // ---- steps on the editor screens ----

    /** Taps the menu entry: the editor opens for a result and covers the main screen, which pauses and stops. */
    private static <T extends AppCompatActivity> T openEditor(MainActivity main, int menuId, int requestCode, Class<T> type) {
        // The menu tap only records the start; the editor is built by hand from that recorded
        // intent.
        shadowOf(main).clickMenuItem(menuId);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Android pauses the caller before the new screen is created and stops it only after, so
        // this order is kept.
        system.callActivityOnPause(main);
        // setup() takes the editor through create, start, resume and makes it visible.
        T editor = Robolectric.buildActivity(type, request.intent).setup().get();
        system.callActivityOnStop(main);
        return editor;
    }

    /** Back on the editor: it finishes with data_updated, and the main screen restarts and gets the result. */
    private static void back(MainActivity main, AppCompatActivity editor) {
        // Back is how the editor finishes and sets its result; no menu or button is needed.
        editor.onBackPressed();
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("data_updated", false));
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Restart and start come before the result, and resume after it, matching the order
        // Android delivers a result to a returning caller.
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        system.callActivityOnResume(main);
        // Runs work posted to the main looper during those callbacks, such as reloading the tree.
        ShadowLooper.idleMainLooper();
    }

    /** Fills the open add/rename dialog (checking what it shows first) and presses its positive button. */
    private static void answer(AppCompatActivity editor, String shown, String name) {
        // Idling first lets the dialog fragment's pending transaction commit so the fragment can
        // be found by tag.
        ShadowLooper.idleMainLooper();
        // Add and rename dialogs share this tag and the same name field.
        DialogFragment fragment = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("AddCategoryDialogFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText field = (EditText) dialog.findViewById(R.id.new_folder_name);
        assertEquals(shown, field.getText().toString());
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal and the list refresh run before the next step looks for rows.
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView list(AppCompatActivity editor) {
        return (RecyclerView) editor.findViewById(R.id.edit_category_recycler_list_view);
    }

    /** Lays the editor's whole list out (one tall screen) and returns the first row showing this name. */
    private static View row(AppCompatActivity editor, String name) {
        RecyclerView rows = list(editor);
        // An 8000 px tall layout binds a holder for every position;
        // findViewHolderForAdapterPosition returns null for rows not laid out, which would fail
        // below.
        layout(rows);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.edit_category_text)).getText().toString())) {
                return row;
            }
        }
        // Reaching the end means no row shows the name, so the test fails here with that name.
        throw new AssertionError("no row " + name);
    }

    private static void layout(RecyclerView rows) {
        // 720 px is the configured w360dp at xhdpi (360 × 2), the width the activity itself lays
        // out at.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 8000);
    }

    /**
     * Holds the row's reorder handle and drags it up (-1) or down (1) in quarter-row steps until the row has moved
     * once, then lets go.
     */
    private static void drag(AppCompatActivity editor, String name, int direction) {
        RecyclerView rows = list(editor);
        View row = row(editor, name);
        RecyclerView.ViewHolder holder = rows.getChildViewHolder(row);
        // The starting adapter position is kept so the loop below can tell when the row has moved.
        int from = holder.getAdapterPosition();
        View handle = row.findViewById(R.id.reorder_category_button);
        // Touch coordinates are in the list's space: the row's offset plus the handle's offset
        // within it, aimed at the handle's centre.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Every event reuses this down time, so the moves and release belong to one gesture.
        long down = SystemClock.uptimeMillis();
        touch(rows, down, MotionEvent.ACTION_DOWN, x, y);
        // A quarter of the row height per step, signed by direction; a 100 px row moves 25 px per
        // event.
        float step = row.getHeight() / 4f * direction;
        // At most 40 steps, about ten rows' travel, and the loop stops on the first change of
        // adapter position, so each call moves the row exactly one place.
        for (int i = 1; i <= 40 && holder.getAdapterPosition() == from; i++) {
            y += step;
            touch(rows, down, MotionEvent.ACTION_MOVE, x, y);
            // Relayout after each move lets the swap show in positions and gives the next move
            // fresh bounds.
            layout(rows);
        }
        touch(rows, down, MotionEvent.ACTION_UP, x, y);
        // After the release, queued drop callbacks run before the final layout shows the settled
        // order.
        ShadowLooper.idleMainLooper();
        layout(rows);
    }

    private static void touch(RecyclerView rows, long down, int action, float x, float y) {
        // A meta state of 0 means no modifier keys; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        rows.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- reading the result ----

    /** _id and sort_order of every row with this name, flattened; null when there is none. */
    private static int[] ids(Uri uri, String nameColumn, String name) {
        // Ordered by _id ascending, so index 0 always belongs to the oldest matching row.
        Cursor c = app().getContentResolver().query(uri, new String[]{"_id", "sort_order"}, nameColumn + " = ?",
                new String[]{name}, "_id asc");
        // Two ints per row: even slots hold _id, odd slots sort_order.
        int[] found = new int[c.getCount() * 2];
        for (int i = 0; c.moveToNext(); i++) {
            found[2 * i] = c.getInt(0);
            found[2 * i + 1] = c.getInt(1);
        }
        c.close();
        // Null on no match lets tests assertNull; callers that index [0] rely on at least one row.
        return found.length == 0 ? null : found;
    }

    /** Parent id and sort_order of the one subcategory with this name. */
    private static int[] parentAndOrder(Uri uri, String nameColumn, String name) {
        // Clothing subcategories point to their parent through parent_category_id, outfit ones
        // through parent_outfit_category_id.
        String parentColumn = uri.equals(ClosetContentProvider.categoryUri) ? "parent_category_id" : "parent_outfit_category_id";
        Cursor c = app().getContentResolver().query(uri, new String[]{parentColumn, "sort_order"}, nameColumn + " = ?",
                new String[]{name}, null);
        // Exactly one row must match, so duplicate names across groups fail the test here.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int[] found = {c.getInt(0), c.getInt(1)};
        c.close();
        return found;
    }

    /** The category tree the main screen shows. */
    private static ExpandableListAdapter tree(MainActivity main) {
        return ((ExpandableListView) main.findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    private static List<String> children(ExpandableListAdapter tree, int group) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tree.getChildrenCount(group); i++) {
            Object child = tree.getChild(group, i);
            // The clothing tree yields Category children; anything else is cast to OutfitCategory.
            names.add(child instanceof Category ? ((Category) child).name : ((OutfitCategory) child).name);
        }
        return names;
    }
}
