/*
 * Robolectric tests for the calendar of worn items and for packing lists, driven through the real
 * screens. Each test seeds items, outfits or collections, starts the main screen, and taps through
 * menus, cells, dialogs and picker screens. It then checks both the widgets and the row counts
 * read back from the content provider. An activity started for a result is built by hand from the
 * intent its caller recorded, and its result code and intent are passed back with receiveResult,
 * so the caller's result handling runs as on a device. Loaders are waited out with waitFor and
 * idleMainLooper before any view is read.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.addOutfit;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.calendarDate;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.confirm;
import static com.aldevel.app.yourcloset.AppFixture.count;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapCell;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.text;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static com.aldevel.app.yourcloset.AppFixture.wear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.CalendarItem;
import com.aldevel.app.yourcloset.model.CollectionItem;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** J28 calendar of what was worn, J29 packing lists. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPackingJobsTest {
    /**
     * Runs after every test in this class, whether the test passed or failed.
     */
    @After
    public void settleBackgroundWork() {
        settle();
    }

    /**
     * J28: the month grid shows the day's first thumbnail and "+N" and pages by month; the day opens its list, which
     * gets an outfit and refuses a duplicate item (both through the pickers), loses a selected entry, gets today's
     * outfit made in the editor, and opens an entry's pager.
     */
    @Test
    public void calendarDayAddsAndRemovesWhatWasWorn() throws Exception {
        // The returned ids are what the later assertions, taps and picker lookups match against.
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int outfit = addOutfit(shirt, jeans);
        Calendar now = Calendar.getInstance();
        // The date key for today, in the form the calendar rows are counted by in rows(); the
        // day-of-month number for the grid comes separately from now.
        int today = calendarDate(0);
        // Two worn items on today give the cell one thumbnail plus "+1" for the one item left
        // over.
        wear(today, shirt);
        wear(today, jeans);

        MainActivity main = startMain();
        tapNav(main, R.id.nav_calendar);
        GridView grid = (GridView) main.findViewById(R.id.calendar);
        // The cell is found by its day label rather than its index in the grid, so its position in
        // the grid does not matter.
        View cell = waitForDayCell(grid, now.get(Calendar.DAY_OF_MONTH));
        assertEquals("+1", ((TextView) cell.findViewById(R.id.additional_item_count)).getText().toString());
        assertTrue(((ImageView) cell.findViewById(R.id.calendar_day_preview_image)).getDrawable() != null);
        TextView month = (TextView) main.findViewById(R.id.calendar_month_label);
        String thisMonth = month.getText().toString();
        // Paging is observed through the month label; idleMainLooper then lets the grid redraw
        // before its children are inspected.
        main.findViewById(R.id.next_month_button).performClick();
        waitFor(() -> !thisMonth.equals(month.getText().toString()));
        ShadowLooper.idleMainLooper();
        // Only today has rows, so no cell of the next month may carry a preview drawable.
        for (int i = 0; i < grid.getChildCount(); i++) { // next month: nothing worn yet
            assertEquals(null, ((ImageView) grid.getChildAt(i).findViewById(R.id.calendar_day_preview_image)).getDrawable());
        }
        main.findViewById(R.id.prev_month_button).performClick();
        waitFor(() -> thisMonth.equals(month.getText().toString()));
        waitForDayCell(grid, now.get(Calendar.DAY_OF_MONTH)).performClick();

        // Robolectric records the started intent instead of launching it, so the day screen is
        // built from that intent here.
        CalendarItemActivity day = Robolectric.buildActivity(CalendarItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The title uses the default locale, so today in March, day 5, reads "March 05".
        assertEquals(new java.text.SimpleDateFormat("MMMM dd").format(now.getTime()), day.getTitle().toString());
        // Two entries: the shirt and the jeans worn today.
        waitFor(() -> list(day).getChildCount() == 2);

        // add the outfit through the outfit picker, then the shirt again through the closet: refused
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_outfit_calendar));
        // The outfit adds one outfit row; re-adding the shirt is refused with a toast, so the item
        // rows stay at 2, and the list shows 2 items + 1 outfit = 3.
        pickOutfit(day, outfit);
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_item_calendar));
        pickItem(day, shirt);
        assertEquals(day.getString(R.string.toast_message_item_already_added_calender), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows("calendar_item_b", today));
        assertEquals(1, rows("calendar_look_b", today));
        waitFor(() -> list(day).getChildCount() == 3);

        // remove the jeans: trash, select, trash, confirm
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_trash));
        tapEntry(list(day), "ITEM", jeans);
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_trash));
        confirm();
        assertEquals(1, rows("calendar_item_b", today));
        waitFor(() -> list(day).getChildCount() == 2);

        // today's outfit from the selected shirt: the editor saves it into a category, then it is on the day
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_today_outfit));
        tapEntry(list(day), "ITEM", shirt);
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_today_outfit));
        ShadowActivity.IntentForResult create = shadowOf(day).getNextStartedActivityForResult();
        AddEditLookActivity look = Robolectric.buildActivity(AddEditLookActivity.class, create.intent).setup().get();
        // Saving before the editor has loaded the selected shirt would save an empty outfit, so
        // the test waits for one item.
        waitFor(() -> look.items.size() == 1);
        look.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Saving asks for a category first; the editor finishes only after that result comes back.
        ShadowActivity.IntentForResult categoryPick = shadowOf(look).getNextStartedActivityForResult();
        OutfitCategoryActivity categories = Robolectric.buildActivity(OutfitCategoryActivity.class, categoryPick.intent).setup().get();
        ExpandableListView tree = (ExpandableListView) categories.findViewById(R.id.expandableListView);
        tree.expandGroup(0);
        // With group 0 expanded, flat position 0 is the group row, 1 its first child and 2 its
        // second child, which matches getChildId(0, 1).
        tree.performItemClick(null, 2, tree.getExpandableListAdapter().getChildId(0, 1)); // first real subcategory
        // The chain of results runs back up: category screen to editor, then editor to the day
        // screen, which then adds a second outfit row for today.
        shadowOf(look).receiveResult(categoryPick.intent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        waitFor(look::isFinishing);
        shadowOf(day).receiveResult(create.intent, shadowOf(look).getResultCode(), shadowOf(look).getResultIntent());
        assertEquals(2, rows("calendar_look_b", today));

        // an entry opens its pager
        tapEntry(list(day), "OUTFIT", outfit);
        // Tapping an outfit entry opens the outfit pager for that outfit's id.
        Intent pager = shadowOf(day).getNextStartedActivity();
        assertEquals(ViewOutfitPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(outfit, pager.getIntExtra("outfit_id", -1));
    }

    /** J28: turning the phone rebuilds the month grid; it keeps the month shown and that month's worn days. */
    @Test
    public void calendarKeepsItsMonthAndDaysWhenRebuilt() throws Exception {
        // Only the day-of-month number is needed here, to find the cell by its label.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        wear(calendarDate(0), addItem(categoryId("T-Shirts"), Color.RED));
        MainActivity main = startMain();
        tapNav(main, R.id.nav_calendar);
        // The fragment is held from before the rebuild; later reads go through it, so they pass
        // only if that same instance gets a view again.
        android.support.v4.app.Fragment calendar = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitForDayCell((GridView) main.findViewById(R.id.calendar), today);

        main.recreate(); // as Android does on turning: a new screen, the calendar page and its loader kept
        ShadowLooper.idleMainLooper();
        View cell = waitForDayCell((GridView) calendar.getView().findViewById(R.id.calendar), today);
        assertTrue(((ImageView) cell.findViewById(R.id.calendar_day_preview_image)).getDrawable() != null);

        TextView month = (TextView) calendar.getView().findViewById(R.id.calendar_month_label);
        String thisMonth = month.getText().toString();
        calendar.getView().findViewById(R.id.next_month_button).performClick();
        waitFor(() -> !thisMonth.equals(month.getText().toString()));
        String nextMonth = month.getText().toString();
        // After the first rebuild, main is the old screen, so the second rebuild goes through the
        // fragment's current activity.
        calendar.getActivity().recreate();
        ShadowLooper.idleMainLooper();
        // Day 1 exists in every month, unlike today's number (day 31 has no cell in a 30-day
        // month), so it marks the grid as drawn.
        waitForDayCell((GridView) calendar.getView().findViewById(R.id.calendar), 1);
        assertEquals(nextMonth, text(calendar.getView(), R.id.calendar_month_label));
    }

    /** J28: closet selection -> CalendarActivity -> a day; the item already worn that day is skipped; worn count follows. */
    @Test
    public void closetSelectionGoesOnAPickedDay() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        Calendar now = Calendar.getInstance();
        int today = calendarDate(0);
        wear(today, shirt);

        MainActivity main = startMain();
        tapNav(main, R.id.nav_closet);
        // Both seeded items must be shown before the selection taps can find their cells.
        waitFor(() -> list(main).getChildCount() == 2);
        // The first press enters selection mode; after both cells are tapped, the second press
        // starts the calendar picker.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_items_calendar));
        tapCell(list(main), shirt);
        tapCell(list(main), jeans);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_items_calendar));

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Tapping a day adds the selection and closes the picker; the shirt is already on today,
        // so only the jeans are added and the total is 2, not 3.
        waitForDayCell((GridView) calendar.findViewById(R.id.calendar), now.get(Calendar.DAY_OF_MONTH)).performClick();
        assertTrue(calendar.isFinishing());
        assertEquals(2, rows("calendar_item_b", today));
        // The shirt counts once, from the seeded wear, not a second time from the skipped pick.
        assertEquals(1, wornCount(shirt));
        assertEquals(1, wornCount(jeans));
    }

    /** J29: packing lists with counts; add, rename, delete a list; a list gets an item and an outfit's items, loses one, opens one. */
    @Test
    public void packingListsAndTheirItems() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int outfit = addOutfit(shirt, jeans);
        // "Paris" must already exist when the test starts; it is one of the four lists shown
        // below.
        int paris = collectionId("Paris");
        // Gives Paris one item, so its delete also has an item link to remove.
        CollectionItem.addItemsToCollection(app().getContentResolver(), new int[]{shirt}, paris);

        MainActivity main = startMain();
        tapNav(main, R.id.nav_packing);
        waitFor(() -> list(main).getChildCount() == 4);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_collection));
        ShadowLooper.idleMainLooper();
        typeAndConfirm("Tokyo");
        // The new list appears first, at row 0, with a count of zero.
        waitFor(() -> list(main).getChildCount() == 5);
        assertEquals("Tokyo", rowText(list(main), 0, R.id.collection_name));
        assertEquals("(0)", rowText(list(main), 0, R.id.collection_count));

        // long-press Tokyo: rename it; long-press Paris: delete it
        list(main).getChildAt(0).performLongClick();
        list(main).getChildAt(0).findViewById(R.id.edit_collection_button).performClick();
        ShadowLooper.idleMainLooper();
        typeAndConfirm("Kyoto");
        waitFor(() -> "Kyoto".equals(rowText(list(main), 0, R.id.collection_name)));
        // Paris is found by name because its row index is not fixed.
        View parisRow = rowNamed(list(main), "Paris");
        parisRow.performLongClick();
        parisRow.findViewById(R.id.delete_collection_button).performClick();
        ShadowLooper.idleMainLooper();
        confirmPlain();
        waitFor(() -> list(main).getChildCount() == 4);
        // Deleting the list also removes its item links, so no row is left for its id.
        assertEquals(0, count(ClosetContentProvider.collectionUri, "collection_name = ?", "Paris"));
        assertEquals(0, count(ClosetContentProvider.collectionItemUri, "collection_id = ?", String.valueOf(paris)));

        // Kyoto: add the shirt, then the outfit (only the jeans are new), remove the shirt, open the jeans
        list(main).getChildAt(0).performClick();
        CollectionItemActivity packing = Robolectric.buildActivity(CollectionItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Kyoto", packing.getTitle().toString());
        // The list's id is read from the intent the row tap produced; the provider counts below
        // are keyed by it.
        int kyoto = packing.getIntent().getIntExtra("collection_id", -1);
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_item_packing));
        pickItem(packing, shirt);
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_outfit_packing));
        pickOutfit(packing, outfit);
        // The outfit holds the shirt and the jeans, but the shirt is already packed, so the list
        // ends up with 2 items.
        assertEquals(2, count(ClosetContentProvider.collectionItemUri, "collection_id = ?", String.valueOf(kyoto)));
        waitFor(() -> list(packing).getChildCount() == 2);

        // The trash menu works as on the day screen: select, press again, confirm.
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.action_trash));
        tapPacked(list(packing), shirt);
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.action_trash));
        confirm();
        assertEquals(1, count(ClosetContentProvider.collectionItemUri, "collection_id = ?", String.valueOf(kyoto)));
        waitFor(() -> list(packing).getChildCount() == 1);
        // Outside selection mode, tapping a packed item opens the item pager with that item's id.
        tapPacked(list(packing), jeans);
        Intent pager = shadowOf(packing).getNextStartedActivity();
        assertEquals(ViewItemPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(jeans, pager.getIntExtra("item_id", -1));
    }

    /** J29: back from the closet to the packing lists: they are all shown again. */
    @Test
    public void packingListsShowAgainOnBackFromTheCloset() throws Exception {
        MainActivity main = startMain();
        tapNav(main, R.id.nav_packing);
        waitFor(() -> list(main).getChildCount() == 4);
        // Switching to the closet and pressing back must reload all four lists, not leave the list
        // empty.
        tapNav(main, R.id.nav_closet);
        main.onBackPressed();
        waitFor(() -> list(main).getChildCount() == 4);
    }

    /** J29: closet selection -> CollectionActivity -> a list; the item already packed there is skipped. */
    @Test
    public void closetSelectionGoesIntoAPickedList() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int london = collectionId("London");
        // London starts with the shirt, which gives the "(1)" count checked below.
        CollectionItem.addItemsToCollection(app().getContentResolver(), new int[]{shirt}, london);

        MainActivity main = startMain();
        tapNav(main, R.id.nav_closet);
        waitFor(() -> list(main).getChildCount() == 2);
        // The first press enters selection mode; after both cells are tapped, the second press
        // starts the list picker.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_items_collection));
        tapCell(list(main), shirt);
        tapCell(list(main), jeans);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_items_collection));

        CollectionActivity lists = Robolectric.buildActivity(CollectionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> list(lists).getChildCount() == 4);
        View londonRow = rowNamed(list(lists), "London");
        assertEquals("(1)", ((TextView) londonRow.findViewById(R.id.collection_count)).getText().toString());
        londonRow.performClick();
        // Picking a list closes the picker at once; the shirt is skipped, so London holds 2 items
        // and the jeans are in exactly one list.
        assertTrue(lists.isFinishing());
        assertEquals(2, count(ClosetContentProvider.collectionItemUri, "collection_id = ?", String.valueOf(london)));
        assertEquals(1, count(ClosetContentProvider.collectionItemUri, "item_id = ?", String.valueOf(jeans)));
    }

    // ---- steps ----

    private static void tapPacked(RecyclerView list, int itemId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.image);
            if (((CollectionItem) image.getTag(R.id.image)).itemId == itemId) {
                image.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no packed item " + itemId);
    }

    /**
     * row is a child index among the views on screen, not an adapter position.
     */
    private static String rowText(RecyclerView list, int row, int viewId) {
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    /**
     * Returns the first row on screen whose name matches exactly, or fails the test.
     */
    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(rowText(list, i, R.id.collection_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no list " + name);
    }

    /** Types into the packing dialog's name field and presses its positive button. */
    private static void typeAndConfirm(String name) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.new_folder_name)).setText(name);
        confirmPlain();
    }

    /**
     * Casts the latest dialog to AlertDialog, so it works only for dialogs of that type; idling
     * lets the click's effects run.
     */
    private static void confirmPlain() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the first row with that name; the name must exist, since getInt on an empty cursor
     * throws.
     */
    private static int collectionId(String name) {
        Cursor c = app().getContentResolver().query(ClosetContentProvider.collectionUri, new String[]{"_id"},
                "collection_name = ?", new String[]{name}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /**
     * Reads worn_count for one item from the item stats view.
     */
    private static int wornCount(int itemId) {
        Cursor c = app().getContentResolver().query(ClosetContentProvider.itemStatsDetailUri, new String[]{"worn_count"},
                "_id = ?", new String[]{String.valueOf(itemId)}, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Works for each screen whose content_frame holds the RecyclerView as its first child.
     */
    private static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    /**
     * Calendar entries are told apart by their contentType string ("ITEM" or "OUTFIT") together
     * with their content_id, since an item and an outfit can share a number.
     */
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
        // The picker opens filtered; removing the filter makes every item eligible for the tap.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        ClosetActivity closet = Robolectric.buildActivity(ClosetActivity.class, request.intent).setup().get();
        closet.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_filter));
        ShadowLooper.idleMainLooper();
        waitFor(() -> list(closet).getChildCount() > 0);
        tapCell(list(closet), itemId);
        assertTrue(closet.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(closet).getResultCode(), shadowOf(closet).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs the outfit picker (all outfits) and taps the outfit; its result goes back to the caller. */
    private static void pickOutfit(Activity caller, int outfitId) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        OutfitsPullActivity pull = Robolectric.buildActivity(OutfitsPullActivity.class, request.intent).setup().get();
        // Shows all outfits, so the seeded one is listed whatever the picker's default filter.
        pull.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_all_outfits));
        ShadowLooper.idleMainLooper();
        waitFor(() -> list(pull).getChildCount() > 0);
        RecyclerView grid = list(pull);
        // The loop does not stop after a match; the picker finishing on the tap is what the next
        // assertion relies on.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.image);
            if (((Outfit) image.getTag(R.id.image)).id == outfitId) {
                image.performClick();
            }
        }
        assertTrue(pull.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(pull).getResultCode(), shadowOf(pull).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static View waitForDayCell(GridView grid, int dayOfMonth) throws Exception {
        String label = String.valueOf(dayOfMonth);
        // A one-slot array carries the found cell out of the lambda, which cannot assign to a
        // local.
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

    /**
     * Any table name other than "calendar_item_b" is counted in the calendar outfit table.
     */
    private static int rows(String table, int date) {
        Uri uri = "calendar_item_b".equals(table) ? ClosetContentProvider.calendarItemUri : ClosetContentProvider.calendarOutfitUri;
        return count(uri, "calendar_date = ?", date);
    }
}
