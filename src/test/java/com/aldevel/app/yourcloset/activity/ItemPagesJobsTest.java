/*
 * Robolectric tests of an item's own screens: the pager opened from the closet, a calendar day, a
 * packing list or a stats list, then the details screen, the tag picker, catalog colours, moving,
 * deleting and sharing. Data is seeded through AppFixture and the model classes, and each next
 * screen is built with Robolectric from the intent the previous one recorded. Results go back
 * through startedForResult and finishTo, which share the static lastRequest, so each finishTo must
 * follow its own startedForResult with no other started for a result in between. Outcomes are
 * checked on screen and in stored rows through itemColumn, itemTags and AppFixture.count.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.AppFixture;
import com.aldevel.app.yourcloset.image.DateFormatter;
import com.aldevel.app.yourcloset.model.CalendarItem;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.CollectionItem;
import com.aldevel.app.yourcloset.model.Tag;
import com.aldevel.app.yourcloset.model.TagItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.SelectedColorListView;
import com.aldevel.app.yourcloset.view.adapter.ItemStatsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Issue 10: item pages (J12), details and tags (J15), catalog colours (J16), move (J18), delete (J19), share (J20). */
@RunWith(RobolectricTestRunner.class)
public class ItemPagesJobsTest {
    /**
     * Called after every test so background work it started is let finish before the next one.
     */
    @After
    public void settleBackgroundWork() {
        settle();
    }

    // J12: a tap in the closet grid (browsed by category) opens the pager on that item, paging through the same
    // filter; the page shows the picture and "last worn" from the calendar.
    @Test
    public void closetTapOpensItemPagerWithPictureAndLastWorn() throws Exception {
        // Three T-Shirts items plus one Jeans item that the T-Shirts filter must leave out of the
        // pager.
        int tShirts = AppFixture.categoryId("T-Shirts");
        AppFixture.addItem(tShirts, Color.RED);
        int blue = AppFixture.addItem(tShirts, Color.BLUE);
        int green = AppFixture.addItem(tShirts, Color.GREEN);
        AppFixture.addItem(AppFixture.categoryId("Jeans"), Color.BLUE);
        // Blue was worn one calendar day back and green three, which is what the "Yesterday" and
        // "3 days ago" checks expect.
        AppFixture.wear(AppFixture.calendarDate(1), blue);
        AppFixture.wear(AppFixture.calendarDate(3), green);
        MainActivity main = AppFixture.startMain();
        tapCategory(main, "T-Shirts");

        ViewItemPagerActivity pager = tapInGrid(main, blue);

        ViewPager viewPager = pager.findViewById(R.id.item_view_pager);
        // Only the three T-Shirts items are pages; the Jeans item is filtered out.
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals("Tops / T-Shirts", pageText(pager, R.id.item_category));
        assertEquals("Yesterday", pageText(pager, R.id.item_last_worn_count));
        final ImageView image = currentPage(pager).findViewById(R.id.image_view);
        // The picture loads asynchronously, so the test waits for a drawable before reading
        // pixels.
        AppFixture.waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The centre pixel must be strongly blue and weakly red, so the page shows the tapped item
        // and not a neighbour.
        assertTrue(Color.blue(center) > 200 && Color.red(center) < 50);
        // the closet's order, newest first: green, blue, red
        viewPager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // Page 0 is green, worn three days back.
        assertEquals("3 days ago", pageText(pager, R.id.item_last_worn_count));
        viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Page 2 is red, which has no calendar entry.
        assertEquals("Never", pageText(pager, R.id.item_last_worn_count));
    }

    // J12: "last worn" counts calendar days, so yesterday stays "Yesterday" when the clocks went forward last night.
    @Test
    public void lastWornYesterdayAcrossASpringForwardNight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The raw offset makes local time about noon right now; if UTC time of day is 09:00, raw
        // is 12h − 9h = +3h, and at 15:00 it is −3h.
        int raw = (int) (12 * 3600000L - System.currentTimeMillis() % 86400000L); // it is about noon there
        // A fixed zone with that offset gives today's month and day of month for the rule below.
        Calendar today = Calendar.getInstance(new SimpleTimeZone(raw, "standard"));
        int month = today.get(Calendar.MONTH);
        // With day-of-week 0 the rule uses an exact date: summer time starts at midnight today and
        // ends on the 1st six months later, so last night lost an hour.
        TimeZone.setDefault(new SimpleTimeZone(raw, "springs", month, today.get(Calendar.DAY_OF_MONTH), 0, 0,
                (month + 6) % 12, 1, 0, 0, 3600000)); // summer time from midnight today
        // The default zone is restored in finally, so a failing assertion cannot leave it changed
        // for later tests.
        try {
            int item = AppFixture.addItem(AppFixture.categoryId("T-Shirts"), Color.BLUE);
            AppFixture.wear(AppFixture.calendarDate(1), item);
            assertEquals("Yesterday", pageText(tapInCloset(AppFixture.startMain(), item), R.id.item_last_worn_count));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // J12 contexts: opened from a calendar day, a packing list or a stats list, the pager pages through that list
    // only and starts on the chosen item.
    @Test
    public void pagerFromCalendarPackingAndStatsPagesThroughThatList() throws Exception {
        ContentResolver resolver = AppFixture.app().getContentResolver();
        int shirt = AppFixture.addItem(AppFixture.categoryId("T-Shirts"), Color.RED);
        int jeans = AppFixture.addItem(AppFixture.categoryId("Jeans"), Color.BLUE);
        int boots = AppFixture.addItem(AppFixture.categoryId("Boots"), Color.BLACK);
        // calendarDate(0) is today's calendar date, used both for wearing and for opening the day
        // screen.
        int today = AppFixture.calendarDate(0);
        AppFixture.wear(today, shirt);
        AppFixture.wear(today, boots);
        // Jeans and boots go into packing list 2, the list opened below.
        CollectionItem.addItemsToCollection(resolver, new int[]{jeans, boots}, 2);
        AppFixture.addOutfit(shirt); // stats mode 0 lists the clothes never used in an outfit: jeans, boots

        // the day's list and the packing list hand a tapped entry to their screen (CalendarPackingJobsTest taps them)
        CalendarItemActivity day = Robolectric.buildActivity(CalendarItemActivity.class,
                new Intent(AppFixture.app(), CalendarItemActivity.class).putExtra("calendar_date", today)).setup().get();
        // Only the boots entry is handed to the day screen, as a tap on its row would.
        for (CalendarItem entry : CalendarItem.getCalendarByDay(resolver, today)) {
            if (entry.content_id == boots) {
                day.onItemSelected(entry);
            }
        }
        ViewItemPagerActivity pager = openPager(shadowOf(day).getNextStartedActivity());
        // Shirt and boots were worn today, so the pager from the day screen has two pages and
        // starts on boots.
        assertEquals(2, pageCount(pager));
        assertEquals("Shoes / Boots", pageText(pager, R.id.item_category));
        assertEquals("Today", pageText(pager, R.id.item_last_worn_count));

        CollectionItemActivity packing = Robolectric.buildActivity(CollectionItemActivity.class,
                new Intent(AppFixture.app(), CollectionItemActivity.class).putExtra("collection_id", 2)).setup().get();
        // The packing list holds jeans and boots; jeans is chosen, so it must be the starting
        // page.
        for (CollectionItem packed : CollectionItem.getItemsForCollection(resolver, 2)) {
            if (packed.itemId == jeans) {
                packing.onCollectionItemSelected(packed);
            }
        }
        pager = openPager(shadowOf(packing).getNextStartedActivity());
        assertEquals(2, pageCount(pager));
        assertEquals("Bottoms / Jeans", pageText(pager, R.id.item_category));

        ItemStatsActivity stats = Robolectric.buildActivity(ItemStatsActivity.class,
                new Intent(AppFixture.app(), ItemStatsActivity.class).putExtra("item_stats_mode", 0)).setup().get();
        final RecyclerView list = AppFixture.contentList(stats);
        // The stats list loads in the background; it is ready once it holds its two rows.
        AppFixture.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Rows need views before their holders can be read and clicked.
        AppFixture.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ItemStatsAdapter.ItemStatsViewHolder row = (ItemStatsAdapter.ItemStatsViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (row.item.id == boots) {
                // Tapping a stats row's image is what starts the pager.
                row.imageView.performClick();
            }
        }
        pager = openPager(shadowOf(stats).getNextStartedActivity());
        assertEquals(2, pageCount(pager));
        assertEquals("Shoes / Boots", pageText(pager, R.id.item_category));
    }

    // J15: the Details button opens the details screen, which saves notes, a decimal cost, the purchase date, a new
    // fabric tag and the laundry status on the item, and shows its worn and outfit counts.
    @Test
    public void itemDetailsSaveNotesCostDateTagsAndLaundry() throws Exception {
        int item = AppFixture.addItem(AppFixture.categoryId("T-Shirts"), Color.BLUE);
        // Two wear dates give the "2 times" worn count checked below.
        AppFixture.wear(AppFixture.calendarDate(1), item);
        AppFixture.wear(AppFixture.calendarDate(5), item);
        // One outfit holding the item gives an outfits count of "1".
        AppFixture.addOutfit(item);
        ItemDetailsActivity details = openDetails(tapInCloset(AppFixture.startMain(), item));
        assertEquals("2 times", AppFixture.text(details, R.id.item_worn_count));
        assertEquals("1", AppFixture.text(details, R.id.item_outfits_count));

        // Notes are edited only after the edit button opens the field, and stored only on save.
        details.findViewById(R.id.edit_item_notes).performClick();
        ((EditText) details.findViewById(R.id.item_notes_text)).setText("Hand wash only");
        details.findViewById(R.id.save_item_notes).performClick();
        assertEquals("Hand wash only", itemColumn(item, "notes"));

        details.findViewById(R.id.edit_item_cost).performClick();
        EditText cost = details.findViewById(R.id.item_cost_value);
        // The field is cleared first so only the typed keys remain.
        cost.setText("");
        // Keys are appended one by one so the input filter sees each edit as typing would.
        for (String key : new String[]{"1", "2", "x", ".", "5", ".", "-"}) {
            cost.getText().append(key); // CostInputFilter drops the letter, the second point and the minus
        }
        assertEquals("12.5", cost.getText().toString());
        details.findViewById(R.id.save_item_cost).performClick();
        // cost_decimal is read back as text and parsed, allowing for floating-point rounding.
        assertEquals(12.5, Double.parseDouble(itemColumn(item, "cost_decimal")), 0.001);

        details.findViewById(R.id.item_date).performClick();
        // Taps day 15 of the month the date dialog is showing.
        tapDayInCalendarDialog(15);
        int purchase = Integer.parseInt(itemColumn(item, "purchase_date"));
        // The stored purchase date is an int whose last two digits are the day, so % 100 gives 15.
        assertEquals(15, purchase % 100);
        // The screen shows the stored int through the same DateFormatter call the test uses.
        assertEquals(DateFormatter.formatCompactDate(purchase), AppFixture.text(details, R.id.item_date_value));

        details.findViewById(R.id.item_fabric).performClick();
        // The fabric picker is started for a result; finishTo below hands that result back to the
        // details screen.
        ItemDetailSelectActivity fabric = startedForResult(details, ItemDetailSelectActivity.class);
        ((EditText) fabric.findViewById(R.id.item_detail_add_value)).setText("Linen");
        shadowOf(fabric).clickMenuItem(R.id.action_item_detail_select_apply);
        finishTo(fabric, details);
        assertEquals("Linen", AppFixture.text(details, R.id.item_fabric_value));
        // The tag is saved as an item_detail_fabric link on the item, not only shown.
        assertEquals("Linen", itemTags(item, "item_detail_fabric"));

        ((Switch) details.findViewById(R.id.item_laundry_switch)).performClick();
        assertEquals("Laundry", AppFixture.text(details, R.id.item_status_value));
        assertEquals("Laundry", itemTags(item, "item_detail_status"));
    }

    // J15 tag picker rules: season takes no new tags (the field is hidden) but picks a seeded one; a long-pressed
    // fabric tag is deleted, with every item's link to it, after the confirm.
    @Test
    public void tagPickerOffersNewTagsOnlyWhereAllowedAndDeletesLongPressedTag() throws Exception {
        ContentResolver resolver = AppFixture.app().getContentResolver();
        int tShirts = AppFixture.categoryId("T-Shirts");
        int item = AppFixture.addItem(tShirts, Color.BLUE);
        int other = AppFixture.addItem(tShirts, Color.RED);
        // Wool is linked only to the other item, so deleting it must remove a link this item's
        // picker never shows as selected.
        Tag wool = new Tag("wool-uuid", "Wool", "item_detail_fabric");
        resolver.insert(ClosetContentProvider.tagUri, Tag.CONTENT(wool));
        TagItem.saveItemTags(resolver, itemColumn(other, "uuid"), Collections.singletonList(wool), "item_detail_fabric", "ITEM");
        ItemDetailsActivity details = openDetails(tapInCloset(AppFixture.startMain(), item));

        details.findViewById(R.id.item_season).performClick();
        ItemDetailSelectActivity season = startedForResult(details, ItemDetailSelectActivity.class);
        // The season picker hides its header with the add field, so no new season tag can be
        // typed.
        assertEquals(View.GONE, season.findViewById(R.id.item_detail_header).getVisibility());
        // Summer is one of the seeded season tags.
        tagRow(season, "Summer").performClick();
        shadowOf(season).clickMenuItem(R.id.action_item_detail_select_apply);
        finishTo(season, details);
        assertEquals("Summer", AppFixture.text(details, R.id.item_season_value));
        assertEquals("Summer", itemTags(item, "item_detail_season"));

        details.findViewById(R.id.item_fabric).performClick();
        ItemDetailSelectActivity fabric = startedForResult(details, ItemDetailSelectActivity.class);
        // The fabric picker shows the header, so new fabric tags are allowed.
        assertEquals(View.VISIBLE, fabric.findViewById(R.id.item_detail_header).getVisibility());
        // A long press asks for confirmation; the fixture's confirm presses it.
        tagRow(fabric, "Wool").performLongClick();
        AppFixture.confirm();
        assertNull(tagRow(fabric, "Wool"));
        // The tag row is gone from the table, and the other item's fabric tags now format to an
        // empty string.
        assertEquals(0, AppFixture.count(ClosetContentProvider.tagUri, "uuid = ?", "wool-uuid"));
        assertEquals("", itemTags(other, "item_detail_fabric"));
    }

    // J16: catalog colours picked from the palette and by touching the photo are written to item.caption and
    // returned to the caller.
    @Test
    public void catalogColorsFromPaletteAndPhotoAreSavedOnTheItem() throws Exception {
        int item = AppFixture.addItem(AppFixture.categoryId("T-Shirts"), Color.BLUE);
        ViewItemPagerActivity pager = tapInCloset(AppFixture.startMain(), item);
        shadowOf(pager).clickMenuItem(R.id.action_pick_catalog_item_color);
        EditItemColorActivity editor = startedForResult(pager, EditItemColorActivity.class);
        final ImageView photo = editor.findViewById(R.id.colorSelectionImage);
        final SelectedColorListView slots = editor.findViewById(R.id.selectedColorListView);
        // The editor is ready once the photo is shown and the first slot holds the item's existing
        // colour.
        AppFixture.waitFor(() -> photo.getDrawable() != null && slots.getColorList().size() == 1);
        // An item added as blue starts with blue as its only catalog colour.
        assertEquals(Collections.singletonList(Color.BLUE), slots.getColorList());

        // Selecting slot 1 makes the palette tap fill the second colour.
        slots.getColorViewList().get(1).performClick();
        ViewGroup palette = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.colorSelectorView)).getChildAt(0);
        palette.getChildAt(56 + 4).performClick(); // after the 56 shades, the fifth base colour: hue 120, green
        // Slot 2 then takes the colour touched on the photo.
        slots.getColorViewList().get(2).performClick();
        float[] point = {20, 30}; // photo pixel (20, 30) on screen
        // The image matrix maps bitmap pixel (20, 30) to view coordinates, so the touch lands on
        // that pixel.
        photo.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // The expected colour is read from the stored image file at the same pixel.
        int photoPixel = BitmapFactory.decodeFile(AppFixture.file(itemColumn(item, "image_location")).getPath()).getPixel(20, 30);

        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Intent result = finishTo(editor, pager);
        // Colours are stored in caption in slot order, joined by "|".
        assertEquals(Color.BLUE + "|" + Color.GREEN + "|" + photoPixel, itemColumn(item, "caption"));
        // The same colours go back to the caller in the item_colors extra.
        assertTrue(Arrays.equals(new int[]{Color.BLUE, Color.GREEN, photoPixel}, result.getIntArrayExtra("item_colors")));
    }

    // J18: an item moves to another category from its page, and two selected items from the closet.
    @Test
    public void itemsMoveToAnotherCategoryFromPagerAndClosetSelection() throws Exception {
        int tShirts = AppFixture.categoryId("T-Shirts");
        int one = AppFixture.addItem(tShirts, Color.RED);
        int two = AppFixture.addItem(tShirts, Color.BLUE);
        int three = AppFixture.addItem(tShirts, Color.GREEN);
        MainActivity main = AppFixture.startMain();

        ViewItemPagerActivity pager = tapInCloset(main, one);
        // Changing category from the pager starts the picker for a result.
        shadowOf(pager).clickMenuItem(R.id.action_change_item_category);
        EditItemCategoryActivity picker = startedForResult(pager, EditItemCategoryActivity.class);
        tapCategory(picker, "Jeans");
        finishTo(picker, pager);
        // category_id is read as text, so the expected id is compared as a string.
        assertEquals(String.valueOf(AppFixture.categoryId("Jeans")), itemColumn(one, "category_id"));
        final ViewItemPagerActivity reloaded = pager; // the pager reloads its list when it resumes
        AppFixture.waitFor(() -> "Bottoms / Jeans".equals(pageText(reloaded, R.id.item_category)));
        // The pager is closed so the main screen's later starts are not mixed with it.
        pager.finish();

        shadowOf(main).clickMenuItem(R.id.action_change_items_category); // first tap: selection mode
        tapCell(main, two);
        tapCell(main, three);
        // The second tap starts the picker with the selection, through a plain start rather than
        // for a result.
        shadowOf(main).clickMenuItem(R.id.action_change_items_category);
        EditItemCategoryActivity bulk = Robolectric.buildActivity(EditItemCategoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        tapCategory(bulk, "Shorts");
        // The bulk picker moves both items and finishes itself on the category tap.
        assertTrue(bulk.isFinishing());
        String shorts = String.valueOf(AppFixture.categoryId("Shorts"));
        assertEquals(shorts, itemColumn(two, "category_id"));
        assertEquals(shorts, itemColumn(three, "category_id"));
    }

    // J19: deleting an item from its page (confirmed) and two selected items from the closet (trash, confirmed)
    // removes their rows from item and the outfit, calendar and packing links, and their image files.
    @Test
    public void deletedItemsLeaveNoRowsLinksOrFiles() throws Exception {
        int tShirts = AppFixture.categoryId("T-Shirts");
        int one = AppFixture.addItem(tShirts, Color.RED);
        int two = AppFixture.addItem(tShirts, Color.BLUE);
        int three = AppFixture.addItem(tShirts, Color.GREEN);
        int kept = AppFixture.addItem(tShirts, Color.BLACK);
        // The outfit holds two of the deleted items and the kept one, so it must survive with one
        // link.
        int outfit = AppFixture.addOutfit(one, two, kept);
        final List<File> files = new ArrayList<>();
        // Every item is worn the same day and packed in list 1; its image then thumbnail file are
        // recorded, so item k owns files 2k and 2k+1.
        for (int item : new int[]{one, two, three, kept}) {
            AppFixture.wear(AppFixture.calendarDate(2), item);
            CollectionItem.addItemsToCollection(AppFixture.app().getContentResolver(), new int[]{item}, 1);
            files.add(AppFixture.file(itemColumn(item, "image_location")));
            files.add(AppFixture.file(itemColumn(item, "thumbnail_location")));
        }
        MainActivity main = AppFixture.startMain();

        ViewItemPagerActivity pager = tapInCloset(main, one);
        shadowOf(pager).clickMenuItem(R.id.action_delete_item);
        AppFixture.confirm();
        // The pager finishes once the delete is confirmed.
        assertTrue(pager.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_trash); // first tap: selection mode
        tapCell(main, two);
        tapCell(main, three);
        shadowOf(main).clickMenuItem(R.id.action_trash);
        AppFixture.confirm();
        // The grid reloads after the bulk delete; one remaining cell means only kept is left.
        AppFixture.waitFor(() -> AppFixture.contentList(main).getAdapter() != null
                && AppFixture.contentList(main).getAdapter().getItemCount() == 1); // the closet shows only what is left

        for (int item : new int[]{one, two, three}) {
            assertEquals(0, AppFixture.count(ClosetContentProvider.itemUri, "_id = ?", item));
            assertEquals(0, AppFixture.count(ClosetContentProvider.outfitItemUri, "item_id = ?", item));
            assertEquals(0, AppFixture.count(ClosetContentProvider.calendarItemUri, "item_id = ?", item));
            assertEquals(0, AppFixture.count(ClosetContentProvider.collectionItemUri, "item_id = ?", item));
        }
        // Files 0 to 5 belong to one, two and three.
        final List<File> deletedFiles = files.subList(0, 6);
        // Files are removed in the background, so the test waits for them rather than checking
        // once.
        AppFixture.waitFor(() -> deletedFiles.stream().noneMatch(File::exists));
        assertEquals(1, AppFixture.count(ClosetContentProvider.itemUri, "_id = ?", kept));
        // Only kept's link remains in the outfit.
        assertEquals(1, AppFixture.count(ClosetContentProvider.outfitItemUri, "look_id = ?", outfit));
        assertEquals(1, AppFixture.count(ClosetContentProvider.calendarItemUri, "item_id = ?", kept));
        assertEquals(1, AppFixture.count(ClosetContentProvider.collectionItemUri, "item_id = ?", kept));
        // Files 6 and 7 are kept's image and thumbnail, which must remain.
        assertTrue(files.get(6).exists() && files.get(7).exists());
    }

    // J20: sharing an item writes its picture as a JPEG in Pictures/YourCloset and sends it through a chooser.
    @Test
    public void shareWritesJpegAndSendsItThroughChooser() throws Exception {
        int item = AppFixture.addItem(AppFixture.categoryId("T-Shirts"), Color.RED);
        ViewItemPagerActivity pager = tapInCloset(AppFixture.startMain(), item);

        shadowOf(pager).clickMenuItem(R.id.action_share_item);

        // The share action starts a chooser, which wraps the real send intent.
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream extra is a file Uri, so its path is the written JPEG.
        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YourCloset"),
                jpeg.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap shared = BitmapFactory.decodeFile(jpeg.getPath(), options);
        // outMimeType comes from decoding the file itself, so the check is on the content, not the
        // name.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(40, shared.getWidth());
        int pixel = shared.getPixel(20, 30);
        // Pixel (20, 30) of the shared image must be strongly red with little blue, like the red
        // item.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    // ---- steps ----

    /** Opens the whole closet and taps the item's cell; returns the pager it starts. */
    static ViewItemPagerActivity tapInCloset(MainActivity main, int itemId) throws Exception {
        // The closet section shows every item, so the grid contains the one being tapped.
        AppFixture.tapNav(main, R.id.nav_closet);
        return tapInGrid(main, itemId);
    }

    /** Taps the item's cell in the closet grid on screen; returns the pager it starts, with its pages bound. */
    static ViewItemPagerActivity tapInGrid(MainActivity main, int itemId) throws Exception {
        final RecyclerView grid = AppFixture.contentList(main);
        // The grid fills asynchronously; tapping before it has rows would find no cell.
        AppFixture.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        tapCell(main, itemId);
        // The cell tap records the start, which must target the item pager.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewItemPagerActivity.class.getName(), intent.getComponent().getClassName());
        return openPager(intent);
    }

    /** Taps the grid cell of an item in the closet on screen. */
    static void tapCell(MainActivity main, int itemId) {
        RecyclerView grid = AppFixture.contentList(main);
        // Cells need a layout before they exist as views to tap.
        AppFixture.layOut(grid);
        AppFixture.tapCell(grid, itemId);
    }

    static ViewItemPagerActivity openPager(Intent intent) throws Exception {
        ViewItemPagerActivity pager = Robolectric.buildActivity(ViewItemPagerActivity.class, intent).setup().get();
        final ViewPager viewPager = pager.findViewById(R.id.item_view_pager);
        // Pages are bound after setup; waiting for a child makes currentPage usable.
        AppFixture.waitFor(() -> viewPager.getAdapter() != null && viewPager.getChildCount() > 0);
        return pager;
    }

    static int pageCount(ViewItemPagerActivity pager) {
        return ((ViewPager) pager.findViewById(R.id.item_view_pager)).getAdapter().getCount();
    }

    /** The page view of the pager's current item (ViewPager keeps its neighbours too). */
    static View currentPage(ViewItemPagerActivity pager) throws Exception {
        ViewPager viewPager = pager.findViewById(R.id.item_view_pager);
        // ViewPager keeps the current page and its neighbours as children in no fixed order; its
        // private infoForChild gives each child's page position, read here by reflection.
        java.lang.reflect.Method infoForChild = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
        infoForChild.setAccessible(true);
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            Object info = infoForChild.invoke(viewPager, viewPager.getChildAt(i));
            java.lang.reflect.Field position = info.getClass().getDeclaredField("position");
            position.setAccessible(true);
            if (position.getInt(info) == viewPager.getCurrentItem()) {
                return viewPager.getChildAt(i);
            }
        }
        // Thrown when no child holds the current position, so callers never get a wrong page.
        throw new AssertionError("current page not bound");
    }

    static String pageText(ViewItemPagerActivity pager, int id) throws Exception {
        return ((TextView) currentPage(pager).findViewById(id)).getText().toString();
    }

    /** The Details button on the item's page opens its details screen. */
    static ItemDetailsActivity openDetails(ViewItemPagerActivity pager) throws Exception {
        // The Details button lives on the current page, not the activity's own layout.
        currentPage(pager).findViewById(R.id.view_notes_button).performClick();
        Intent intent = shadowOf(pager).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
    }

    /**
     * Intent of the most recent screen started for a result; finishTo reads it.
     */
    private static Intent lastRequest;

    /** Runs the screen the caller just started for a result. */
    static <T extends Activity> T startedForResult(Activity caller, Class<T> screen) {
        // Consumes the caller's next recorded start for a result and checks it targets the
        // expected screen.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        lastRequest = started.intent;
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** The screen has finished: its result goes back to the caller as Android delivers it. */
    static Intent finishTo(Activity screen, Activity caller) {
        // Hands the caller, the request from startedForResult and the finished screen to
        // AppFixture.answer, which returns the result intent.
        return AppFixture.answer(caller, lastRequest, screen);
    }

    /** Taps a subcategory in the category tree (CategorySelectFragment's ExpandableListView). */
    static void tapCategory(Activity activity, String name) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // Every group and child is searched; the cast to Category means only the clothing tree
        // fits this helper.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (name.equals(((Category) list.getExpandableListAdapter().getChild(g, c)).name)) {
                    // The group is expanded so the child has a flat list position to click.
                    list.expandGroup(g);
                    // Packed (group, child) is turned into the list's flat row index.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // performItemClick with a null view still calls the list's click listener with
                    // that row and id.
                    list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Taps a day of the month shown in the date dialog's CalendarView, as a finger would. */
    static void tapDayInCalendarDialog(int day) throws Exception {
        ShadowLooper.idleMainLooper();
        // The date dialog's calendar shows months in a pager; the visible SimpleMonthView is the
        // one on screen.
        View month = shownView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "android.widget.SimpleMonthView");
        Rect bounds = new Rect();
        // getBoundsForDay is looked up by reflection and fills the rectangle of the day's cell.
        month.getClass().getMethod("getBoundsForDay", int.class, Rect.class).invoke(month, day, bounds);
        long now = SystemClock.uptimeMillis();
        // A down then an up at the cell's centre reads as one tap.
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** First view of the class that is on screen. */
    static View shownView(View view, String className) {
        // getGlobalVisibleRect is false for views off screen, so neighbouring months are skipped;
        // the search is depth-first.
        if (view.getClass().getName().equals(className) && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), className);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tag picker's row with this name, or null. */
    static View tagRow(ItemDetailSelectActivity select, String name) {
        RecyclerView list = select.findViewById(R.id.item_detail_select_values);
        // The list is laid out first so its child views exist; only laid-out children are scanned.
        AppFixture.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.item_detail_select_value)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static String itemColumn(int itemId, String column) {
        // Only the first value of the fixture's column read is used.
        return AppFixture.itemColumns(itemId, column)[0];
    }

    /** The item's tags of this type in the database, as the details screen lists them. */
    static String itemTags(int itemId, String type) {
        // Tags are looked up by the item's uuid, not its _id, and Tag.toDisplayString gives an
        // empty string when there are none, as the Wool test expects.
        return Tag.toDisplayString(TagItem.getItemTags(AppFixture.app().getContentResolver(), itemColumn(itemId, "uuid"), type, "ITEM"));
    }
}
