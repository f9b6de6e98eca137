/*
 * Robolectric tests that walk a user through the outfit screens: creating, editing, duplicating,
 * browsing, deleting, recategorising and generating outfits. Each test seeds clothing items and
 * outfits through AppFixture and starts MainActivity or an editor. It then opens each next screen
 * from the intent the previous one recorded and feeds picker results back with answer. Results are
 * checked in the rows read through ClosetContentProvider, the image files written and the views
 * shown. The private steps at the end fake user input: options-menu taps as the menu is prepared
 * for the current state, grid-cell taps matched by view tag, category-tree taps matched by name,
 * and multi-touch gestures built from raw MotionEvents. AppFixture.settle runs after every test.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.addOutfit;
import static com.aldevel.app.yourcloset.AppFixture.answer;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.calendarDate;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.confirm;
import static com.aldevel.app.yourcloset.AppFixture.contentList;
import static com.aldevel.app.yourcloset.AppFixture.count;
import static com.aldevel.app.yourcloset.AppFixture.file;
import static com.aldevel.app.yourcloset.AppFixture.layOut;
import static com.aldevel.app.yourcloset.AppFixture.open;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.text;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static com.aldevel.app.yourcloset.AppFixture.wearOutfit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.model.OutfitCategory;
import com.aldevel.app.yourcloset.model.OutfitItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** J22-J25, J27: create, edit or duplicate, browse, organise and generate outfits. */
@RunWith(RobolectricTestRunner.class)
public class OutfitJobsTest {
    @After
    public void settleBackgroundWork() {
        settle();
    }

    /** J22: closet selection opens the editor; add, drag, pinch, turn, remove, background; save into a category. */
    @Test
    public void createOutfitFromClosetSelection() throws Exception {
        // The items get distinct colours so the saved outfit image can be checked by pixel: the
        // black boots must show up dark where they were dragged.
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int boots = addItem(categoryId("Boots"), Color.BLACK);
        MainActivity main = startMain();
        tapNav(main, R.id.nav_closet);
        RecyclerView closetGrid = contentList(main);
        // The first action_create_outfit tap puts the closet grid into selection. The two cell
        // taps pick the shirt and jeans, and the second tap is expected to start
        // AddEditLookActivity with those two items.
        tapMenu(main, R.id.action_create_outfit);
        tapCell(closetGrid, shirt);
        tapCell(closetGrid, jeans);
        tapMenu(main, R.id.action_create_outfit);
        AddEditLookActivity look = open(shadowOf(main).getNextStartedActivity(), AddEditLookActivity.class);
        // Items load in the background, so waitFor polls. Once both are in, the canvas drawable
        // has one layer per item and the preview bar one row per item.
        waitFor(() -> look.items.size() == 2);
        assertEquals(2, ((LayerDrawable) look.lookView.getDrawable()).getNumberOfLayers());
        assertEquals(2, look.previewBar.getAdapter().getItemCount());

        addFromCloset(look, "Shoes", "Boots", boots);
        waitFor(() -> look.items.size() == 3);
        // This is the live ClothingItem the editor holds, so its OutfitItem fields show every
        // later gesture without looking it up again.
        AddEditLookActivity.ClothingItem bootsOnLook = onLook(look, boots);

        // Tap the boots, drag them, then pinch them smaller while turning them by 45 degrees.
        float cx = bootsOnLook.bitmap.getWidth() / 2f + bootsOnLook.item.translateX;
        float cy = bootsOnLook.bitmap.getHeight() / 2f + bootsOnLook.item.translateY;
        // A gesture with one step puts the finger down and lifts it at the same point, which is a
        // tap; it must select the boots.
        gesture(look.lookView, new float[]{cx, cy});
        assertTrue(look.selectedItem == bootsOnLook);
        gesture(look.lookView, new float[]{cx, cy}, new float[]{cx + 15, cy + 10}, new float[]{cx + 30, cy + 20});
        // The drag ends 30 right and 20 down from its start, so the expected centre moves by the
        // same amounts, and the x check confirms translateX followed the finger.
        cx += 30;
        cy += 20;
        assertEquals(cx, bootsOnLook.bitmap.getWidth() / 2f + bootsOnLook.item.translateX, 0.01);
        float scaleBefore = bootsOnLook.item.scaleFactor;
        // Two fingers go down 340 apart on a horizontal line; the repeated first step is a move
        // with no change. They end at opposite corners 140 by 140 apart, about 198 pixels. 198 /
        // 340 is about 0.58, under the 0.8 bound, and the line between them now slopes at exactly
        // 45 degrees.
        gesture(look.lookView, new float[]{cx - 170, cy, cx + 170, cy}, new float[]{cx - 170, cy, cx + 170, cy},
                new float[]{cx - 150, cy - 20, cx + 150, cy + 20}, new float[]{cx - 70, cy - 70, cx + 70, cy + 70});
        assertTrue(bootsOnLook.item.scaleFactor < scaleBefore * 0.8);
        assertEquals(45, bootsOnLook.item.rotateDegrees, 0.01);

        pickInBar(look, jeans);
        tapMenu(look, R.id.action_remove_item);
        // With the jeans gone, the shirt and the boots are left: two layers and two preview rows.
        assertEquals(2, ((LayerDrawable) look.lookView.getDrawable()).getNumberOfLayers());
        assertEquals(2, look.previewBar.getAdapter().getItemCount());

        tapMenu(look, R.id.action_change_background_color);
        ShadowActivity.IntentForResult colorPick = shadowOf(look).getNextStartedActivityForResult();
        BackgroundColorActivity palette = open(colorPick.intent, BackgroundColorActivity.class);
        // Palette position 11 is tapped; the colour stored for the outfit must equal the one
        // checked after the save.
        contentList(palette).findViewHolderForAdapterPosition(11).itemView.performClick();
        answer(look, colorPick.intent, palette);

        int outfitId = saveNewOutfit(look, "Summer", "Work");
        // Column indexes below follow this list: 0 image, 1 thumbnail, 2 colour, 3 parent
        // category, 4 category, 5 frame width.
        Cursor row = query(ClosetContentProvider.outfitUri, "_id = " + outfitId, "image_location",
                "thumbnail_location", "background_color", "parent_category_name", "category_name", "frame_width");
        assertEquals("Summer/Work", row.getString(3) + "/" + row.getString(4));
        assertEquals(Color.parseColor("#BBDEFB"), row.getInt(2));
        // The frame width stored is the display width, while the saved bitmap is as wide as the
        // canvas view.
        assertEquals(look.displaySize.x, row.getInt(5));
        Bitmap image = BitmapFactory.decodeFile(file(row.getString(0)).getPath());
        assertEquals(look.lookView.getWidth(), image.getWidth());
        assertTrue(Color.red(image.getPixel((int) cx, (int) cy)) < 60); // the black boots are drawn there
        assertTrue(file(row.getString(1)).exists());
        row.close();

        // The selection string carries an order by clause, so the links come back in layer order.
        // That gives shirt first, then boots; the jeans row must be gone.
        Cursor links = query(ClosetContentProvider.outfitItemUri, "look_id = " + outfitId + " order by item_layer_order",
                "item_id", "item_relative_start_x", "item_relative_scale", "item_rotation_degrees");
        assertEquals(2, links.getCount());
        assertEquals(shirt, links.getInt(0));
        links.moveToNext();
        assertEquals(boots, links.getInt(0));
        // The stored relative x is the item's translateX less its deltaXs, not translateX alone.
        assertEquals(bootsOnLook.item.translateX - bootsOnLook.item.deltaXs, links.getFloat(1), 0.01);
        assertEquals(bootsOnLook.item.scaleFactor, links.getFloat(2), 0.001);
        assertEquals(45, links.getFloat(3), 0.01);
        links.close();

        // OutfitAddedEvent reaches the home screen: the first outfit brings its hint.
        ShadowLooper.idleMainLooper();
        // This test saves only one outfit, so the toast expected is the first-outfit hint.
        assertEquals(main.getString(R.string.toast_message_first_outfit), ShadowToast.getTextOfLatestToast());
    }

    /** J23: from an outfit's page, EDIT moves, removes and adds items in place; DUP_ADD saves a copy. */
    @Test
    public void editAndDuplicateOutfitFromItsPage() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        int boots = addItem(categoryId("Boots"), Color.BLACK);
        // The test expects addOutfit to place the outfit under All Seasons / Day, since the pager
        // is reached through that grid.
        int outfitId = addOutfit(shirt, jeans);
        ViewOutfitPagerActivity pager = openPager(browseOutfits(startMain(), "All Seasons", "Day"), outfitId);

        tapMenu(pager, R.id.action_edit_outfit);
        AddEditLookActivity edit = open(shadowOf(pager).getNextStartedActivity(), AddEditLookActivity.class);
        waitFor(() -> edit.items.size() == 2);
        AddEditLookActivity.ClothingItem shirtOnLook = onLook(edit, shirt);
        pickInBar(edit, shirt);
        float x = shirtOnLook.item.translateX;
        // The drag starts at a fixed point rather than on the shirt. The assertion shows the
        // selected item moves by the finger's 25-pixel x offset wherever the touch begins.
        gesture(edit.lookView, new float[]{200, 200}, new float[]{225, 200});
        assertEquals(x + 25, shirtOnLook.item.translateX, 0.01);
        pickInBar(edit, jeans);
        tapMenu(edit, R.id.action_remove_item);
        addFromCloset(edit, "Shoes", "Boots", boots);
        // Removing the jeans and adding the boots keeps the count at two; the boots take the
        // second place in the list.
        waitFor(() -> edit.items.size() == 2 && edit.items.get(1).item.id == boots);
        tapMenu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        // No outfit category is asked for: the last screen the editor opened is still the closet picker.
        assertEquals(ClosetActivity.class.getName(), shadowOf(edit).peekNextStartedActivity().getComponent().getClassName());

        // Still one outfit row: EDIT rewrites the outfit in place, with a fresh frame width and
        // image.
        Cursor row = query(ClosetContentProvider.outfitUri, null, "_id", "image_location", "frame_width");
        assertEquals(1, row.getCount());
        assertEquals(edit.displaySize.x, row.getInt(2));
        assertEquals(edit.lookView.getWidth(), BitmapFactory.decodeFile(file(row.getString(1)).getPath()).getWidth());
        row.close();
        Cursor links = query(ClosetContentProvider.outfitItemUri, "look_id = " + outfitId + " order by item_layer_order",
                "item_id", "item_relative_start_x");
        assertEquals(2, links.getCount());
        assertEquals(shirt, links.getInt(0));
        assertEquals(shirtOnLook.item.translateX - shirtOnLook.item.deltaXs, links.getFloat(1), 0.01);
        links.moveToNext();
        assertEquals(boots, links.getInt(0));
        links.close();

        // The pager is still open on the edited outfit, so the duplicate starts from its current
        // shirt and boots.
        tapMenu(pager, R.id.action_duplicate_outfit);
        AddEditLookActivity dup = open(shadowOf(pager).getNextStartedActivity(), AddEditLookActivity.class);
        waitFor(() -> dup.items.size() == 2);
        int copyId = saveNewOutfit(dup, "Winter", "Evening");
        assertNotEquals(outfitId, copyId);
        assertEquals(Arrays.asList(shirt, boots), itemIdsOf(copyId));
        // The original keeps its own links after the copy is saved, and the copy gets new image
        // and thumbnail files under its new category.
        assertEquals(Arrays.asList(shirt, boots), itemIdsOf(outfitId));
        Outfit copy = Outfit.getOutfitById(app().getContentResolver(), copyId);
        assertEquals("Winter/Evening", copy.parentCategoryName + "/" + copy.categoryName);
        assertTrue(file(copy.imageLocation).exists() && file(copy.thumbnailLocation).exists());
    }

    /** J24: nav_looks lists the outfit categories; a category and "show all" open the grid; a page shows its facts. */
    @Test
    public void browseOutfitCategoriesGridAndPages() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int dayOutfit = addOutfit(shirt);
        int workOutfit = addOutfit(shirt);
        // Moving one outfit to Summer / Work leaves only dayOutfit in the All Seasons / Day grid.
        OutfitItem.updateOutfitCategory(app().getContentResolver(), new int[]{workOutfit}, outfitCategoryId("Summer", "Work"));
        // This wear record is what the page later shows as "Yesterday" and "1 times".
        wearOutfit(calendarDate(1), dayOutfit);
        MainActivity main = startMain();

        tapNav(main, R.id.nav_looks);
        ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        // The tree is expected to have five top-level groups, the first reporting a count of one
        // outfit.
        assertEquals(5, tree.getExpandableListAdapter().getGroupCount());
        assertEquals(1, ((OutfitCategory) tree.getExpandableListAdapter().getGroup(0)).count);
        tapMenu(main, R.id.action_show_all_outfits);
        OutfitsActivity all = open(shadowOf(main).getNextStartedActivity(), OutfitsActivity.class);
        assertEquals("All Outfits", all.getTitle().toString());
        // "Show all" lists both outfits whatever their category.
        waitFor(() -> contentList(all).getChildCount() == 2);

        OutfitsActivity day = browseOutfits(main, "All Seasons", "Day");
        assertEquals("Day", day.getTitle().toString());
        ViewOutfitPagerActivity pager = openPager(day, dayOutfit);
        // The Day grid holds only dayOutfit, and the pager built from it holds one page.
        assertEquals(1, contentList(day).getChildCount());
        ViewPager pages = (ViewPager) pager.findViewById(R.id.outfit_view_pager);
        View page = pages.getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals("All Seasons / Day", text(page, R.id.outfit_category));
        assertEquals("Yesterday", text(page, R.id.outfit_last_worn_count));
        assertEquals("1 times", text(page, R.id.outfit_worn_count));

        // Notes follow edit, type, save; the save must write straight to the outfit row.
        page.findViewById(R.id.edit_outfit_notes).performClick();
        ((EditText) page.findViewById(R.id.outfit_notes_text)).setText("Linen, for hot days");
        page.findViewById(R.id.save_outfit_notes).performClick();
        assertEquals("Linen, for hot days", Outfit.getOutfitById(app().getContentResolver(), dayOutfit).notes);
    }

    /** J24: an outfit worn the day before the clocks went forward an hour was worn "Yesterday". */
    @Test
    public void lastWornCountsDaysAcrossAClockChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.setTimeInMillis(now - TimeUnit.HOURS.toMillis(12));
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTimeInMillis(now + 60 * day);
        try { // summer time began 12 hours ago
            // The test zone has no raw offset and a one-hour summer saving. It starts on the UTC
            // month and date of the instant 12 hours back, at that instant's milliseconds past UTC
            // midnight (day-of-week 0 means that exact date). It ends 60 days ahead at UTC
            // midnight, so now lies in summer time and the span back to the day before holds a
            // 23-hour stretch that must still count as one day.
            TimeZone.setDefault(new SimpleTimeZone(0, "Test", start.get(Calendar.MONTH), start.get(Calendar.DATE), 0,
                    (int) (start.getTimeInMillis() % day), SimpleTimeZone.UTC_TIME, end.get(Calendar.MONTH),
                    end.get(Calendar.DATE), 0, 0, SimpleTimeZone.UTC_TIME, (int) TimeUnit.HOURS.toMillis(1)));
            int outfit = addOutfit(addItem(categoryId("T-Shirts"), Color.RED));
            wearOutfit(calendarDate(1), outfit);
            ViewOutfitPagerActivity pager = openPager(browseOutfits(startMain(), "All Seasons", "Day"), outfit);
            View page = ((ViewPager) pager.findViewById(R.id.outfit_view_pager)).getChildAt(0);
            assertEquals("Yesterday", text(page, R.id.outfit_last_worn_count));
        } finally {
            // The default zone is put back even when an assertion fails, so later tests do not run
            // in the test zone.
            TimeZone.setDefault(zone);
        }
    }

    /** J25: select outfits in the grid to delete or recategorise them; the same for one outfit from its page. */
    @Test
    public void deleteAndRecategoriseOutfits() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int worn = addOutfit(shirt);
        int moved = addOutfit(shirt);
        int single = addOutfit(shirt);
        // The wear record gives this outfit a calendar row, so its deletion must remove that row
        // as well.
        wearOutfit(20240101, worn);
        // The outfit is read before deletion to keep its image and thumbnail paths for the file
        // checks.
        Outfit wornOutfit = Outfit.getOutfitById(app().getContentResolver(), worn);
        MainActivity main = startMain();
        tapNav(main, R.id.nav_looks);
        tapMenu(main, R.id.action_show_all_outfits);
        OutfitsActivity all = open(shadowOf(main).getNextStartedActivity(), OutfitsActivity.class);

        tapMenu(all, R.id.action_trash); // first tap: select mode
        tapCell(contentList(all), worn);
        // With a cell selected the same entry now acts, and confirm answers the dialog it shows.
        tapMenu(all, R.id.action_trash);
        confirm();
        assertEquals(0, count(ClosetContentProvider.outfitUri, "_id = " + worn));
        assertEquals(0, count(ClosetContentProvider.outfitItemUri, "look_id = " + worn));
        assertEquals(0, count(ClosetContentProvider.calendarOutfitUri, "look_id = " + worn));
        // The files may be removed after the rows, so the test polls for them to vanish.
        waitFor(() -> !file(wornOutfit.imageLocation).exists() && !file(wornOutfit.thumbnailLocation).exists());
        waitFor(() -> contentList(all).getChildCount() == 2);

        tapMenu(all, R.id.action_change_outfits_category);
        tapCell(contentList(all), moved);
        // Category change follows the same pattern: the first tap enters selection and the second,
        // with a cell picked, starts the picker.
        tapMenu(all, R.id.action_change_outfits_category);
        pickOutfitCategory(shadowOf(all).getNextStartedActivity(), "Winter", "Evening");
        assertEquals(outfitCategoryId("Winter", "Evening"), categoryOf(moved));

        tapMenu(all, R.id.action_select); // leave select mode
        ViewOutfitPagerActivity pager = openPager(all, single);
        tapMenu(pager, R.id.action_change_outfit_category);
        // the picker covers the page; Winter/Formals sorts the outfit after the Winter/Evening one, and the
        // page that comes back must still show it
        ViewPager pages = (ViewPager) pager.findViewById(R.id.outfit_view_pager);
        PagerAdapter shown = pages.getAdapter();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause and resume around the picker reproduce the page being covered. After resume the
        // pager is expected to swap in a new adapter, and the wait below looks for that rather
        // than trusting the old one.
        instrumentation.callActivityOnPause(pager);
        pickOutfitCategory(shadowOf(pager).getNextStartedActivity(), "Winter", "Formals");
        instrumentation.callActivityOnResume(pager);
        waitFor(() -> pages.getAdapter() != shown);
        assertEquals(outfitCategoryId("Winter", "Formals"), categoryOf(single));
        Outfit singleOutfit = Outfit.getOutfitById(app().getContentResolver(), single);
        tapMenu(pager, R.id.action_delete_outfit);
        confirm();
        // Deleting from the page finishes the pager once the dialog is confirmed.
        assertTrue(pager.isFinishing());
        assertEquals(0, count(ClosetContentProvider.outfitUri, "_id = " + single));
        waitFor(() -> !file(singleOutfit.imageLocation).exists());
        // Only the outfit moved to Winter / Evening is left.
        assertEquals(1, count(ClosetContentProvider.outfitUri, null));
    }

    /** J27: nav_auto_outfits asks for categories, lists one item per chosen group, and a suggestion opens the editor. */
    @Test
    public void generateOutfitsFromChosenCategories() throws Exception {
        int tee = addItem(categoryId("T-Shirts"), Color.RED);
        int blouse = addItem(categoryId("Shirts"), Color.WHITE);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        addItem(categoryId("Boots"), Color.BLACK); // its category is not chosen
        MainActivity main = startMain();
        tapNav(main, R.id.nav_auto_outfits);
        GenerateOutfitActivity generate = open(shadowOf(main).getNextStartedActivity(), GenerateOutfitActivity.class);

        // The generator asks for categories as soon as it opens, through a picker started for a
        // result.
        ShadowActivity.IntentForResult request = shadowOf(generate).getNextStartedActivityForResult();
        EditItemCategoryActivity picker = open(request.intent, EditItemCategoryActivity.class);
        ExpandableListView tree = (ExpandableListView) picker.findViewById(R.id.expandableListView);
        tapChild(tree, "Tops", "T-Shirts");
        tapChild(tree, "Tops", "Shirts");
        tapChild(tree, "Bottoms", "Jeans");
        tapMenu(picker, R.id.action_done_category_select);
        answer(generate, request.intent, picker);

        RecyclerView list = (RecyclerView) generate.findViewById(R.id.generatedOutfitList);
        // Tops holds the tee and the blouse and Bottoms holds the jeans, so one item per group
        // gives 2 x 1 = 2 suggestions; the boots' category was not chosen.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layOut(list);
        Set<Set<Integer>> suggestions = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            ViewGroup card = (ViewGroup) list.getChildAt(i).findViewById(R.id.autoOutfitHolder);
            // The third child of each card is expected to be hidden.
            assertEquals(View.GONE, card.getChildAt(2).getVisibility());
            card.performClick();
            Intent editor = shadowOf(generate).getNextStartedActivity();
            assertEquals("ADD", editor.getStringExtra("action"));
            Set<Integer> ids = new HashSet<>();
            for (int id : editor.getIntArrayExtra("item_id_list")) ids.add(id);
            suggestions.add(ids);
            // Only the second suggestion is opened in the editor, to check that both of its items
            // load.
            if (i == 1) {
                AddEditLookActivity look = open(editor, AddEditLookActivity.class);
                waitFor(() -> look.items.size() == 2);
            }
        }
        // Suggestions are compared as a set of sets, so neither their order nor the item order
        // inside one matters.
        assertEquals(new HashSet<>(Arrays.asList(new HashSet<>(Arrays.asList(tee, jeans)),
                new HashSet<>(Arrays.asList(blouse, jeans)))), suggestions);
    }

    /**
     * The editor's guards: removing needs a selection, an item already on the outfit is refused, a new outfit is not
     * saved until a real category is picked (the "All Outfits" row and a cancelled picker save nothing), and in EDIT
     * an item removed and added back keeps its one stored row.
     */
    @Test
    public void outfitEditorGuards() throws Exception {
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        MainActivity main = startMain();
        tapNav(main, R.id.nav_looks);
        tapMenu(main, R.id.action_start_outfit);
        AddEditLookActivity look = open(shadowOf(main).getNextStartedActivity(), AddEditLookActivity.class);
        // Nothing is selected yet, so removing only shows a toast.
        tapMenu(look, R.id.action_remove_item);
        assertEquals(look.getString(R.string.toast_message_select_item_remove), ShadowToast.getTextOfLatestToast());
        addFromCloset(look, "Tops", "T-Shirts", shirt);
        waitFor(() -> look.items.size() == 1);
        // A tap on empty space deselects the shirt; a drag after it leaves the shirt where it is.
        OutfitItem shirtOnLook = onLook(look, shirt).item;
        pickInBar(look, shirt);
        float x = shirtOnLook.translateX;
        // A tap near the bottom-right corner of the display lands on empty space and clears the
        // selection. The following drag then moves nothing.
        gesture(look.lookView, new float[]{look.displaySize.x - 10, look.displaySize.y - 10});
        gesture(look.lookView, new float[]{200, 200}, new float[]{225, 200});
        assertEquals(x, shirtOnLook.translateX, 0.01);
        // The shirt is already on the outfit, so adding it again gives a toast and the item count
        // stays at one.
        addFromCloset(look, "Tops", "T-Shirts", shirt);
        assertEquals(look.getString(R.string.toast_message_item_exists_outfit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, look.items.size());

        tapMenu(look, R.id.action_save);
        ShadowActivity.IntentForResult request = shadowOf(look).getNextStartedActivityForResult();
        OutfitCategoryActivity picker = open(request.intent, OutfitCategoryActivity.class);
        // A tap on the "All Outfits" row must leave the picker open. Backing out then returns no
        // category, so the editor stays open and no outfit row is written.
        tapChild((ExpandableListView) picker.findViewById(R.id.expandableListView), "Spring", "All Outfits");
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        answer(look, request.intent, picker);
        assertFalse(look.isFinishing());
        assertEquals(0, count(ClosetContentProvider.outfitUri, null));
        int outfitId = saveNewOutfit(look, "Spring", "Day");
        assertEquals(Arrays.asList(shirt), itemIdsOf(outfitId));

        int twoItems = addOutfit(shirt, jeans);
        Intent editIntent = new Intent(app(), AddEditLookActivity.class).putExtra("action", "EDIT").putExtra("outfit_id", twoItems);
        AddEditLookActivity edit = open(editIntent, AddEditLookActivity.class);
        waitFor(() -> edit.items.size() == 2);
        pickInBar(edit, jeans);
        // Removing the jeans and adding them back must leave the stored links as shirt then jeans,
        // one row each.
        tapMenu(edit, R.id.action_remove_item);
        addFromCloset(edit, "Bottoms", "Jeans", jeans);
        assertEquals(2, edit.items.size());
        tapMenu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        assertEquals(Arrays.asList(shirt, jeans), itemIdsOf(twoItems));
    }

    /**
     * The generator's rules: cancelling the first category pick closes it; with one parent category the groups are
     * the categories themselves (T-Shirts x Shirts gives one suggestion holding both).
     */
    @Test
    public void generatorCancelsAndGroupsByCategoryUnderOneParent() throws Exception {
        int tee = addItem(categoryId("T-Shirts"), Color.RED);
        int blouse = addItem(categoryId("Shirts"), Color.WHITE);
        MainActivity main = startMain();
        tapNav(main, R.id.nav_auto_outfits);
        Intent generateIntent = shadowOf(main).getNextStartedActivity();
        // Backing out of the first category pick must finish the generator.
        GenerateOutfitActivity cancelled = open(generateIntent, GenerateOutfitActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(cancelled).getNextStartedActivityForResult();
        EditItemCategoryActivity picker = open(request.intent, EditItemCategoryActivity.class);
        picker.onBackPressed();
        answer(cancelled, request.intent, picker);
        assertTrue(cancelled.isFinishing());

        // The same recorded intent starts a second, separate generator for the real run.
        GenerateOutfitActivity generate = open(generateIntent, GenerateOutfitActivity.class);
        request = shadowOf(generate).getNextStartedActivityForResult();
        picker = open(request.intent, EditItemCategoryActivity.class);
        ExpandableListView tree = (ExpandableListView) picker.findViewById(R.id.expandableListView);
        tapChild(tree, "Tops", "T-Shirts");
        tapChild(tree, "Tops", "Shirts");
        tapMenu(picker, R.id.action_done_category_select);
        answer(generate, request.intent, picker);
        RecyclerView list = (RecyclerView) generate.findViewById(R.id.generatedOutfitList);
        // T-Shirts and Shirts share the parent Tops, so each category is its own group and a
        // single suggestion holds one of each.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        layOut(list);
        list.getChildAt(0).findViewById(R.id.autoOutfitHolder).performClick();
        int[] ids = shadowOf(generate).getNextStartedActivity().getIntArrayExtra("item_id_list");
        // The ids are sorted so the check does not depend on the order the generator put them in.
        Arrays.sort(ids);
        assertEquals(Arrays.toString(new int[]{tee, blouse}), Arrays.toString(ids));
    }

    // ---- steps ----

    /** Taps an entry of the screen's options menu, as built and prepared for its current state; it must be shown. */
    private static void tapMenu(Activity screen, int id) {
        // A new menu is built on each call, so visibility reflects onPrepareOptionsMenu for the
        // screen's current state, such as select mode. An entry that is missing or hidden fails
        // the test.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu entry shown", item != null && item.isVisible());
        screen.onOptionsItemSelected(item);
        // Main-thread work posted by the handler runs before the step returns.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the grid cell of a clothing item or outfit once the list shows it. */
    private static void tapCell(RecyclerView grid, int id) throws Exception {
        // A one-slot array holds the match because the lambda cannot assign a local variable.
        View[] cell = new View[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View image = grid.getChildAt(i).findViewById(R.id.image);
                // Each cell's image view carries a ClosetItem, or otherwise an Outfit, under the
                // R.id.image key; the matching id is found from that tag. waitFor repeats the scan
                // until the row is bound.
                Object tag = image.getTag(R.id.image);
                if ((tag instanceof ClosetItem ? ((ClosetItem) tag).id : ((Outfit) tag).id) == id) cell[0] = image;
            }
            return cell[0] != null;
        });
        cell[0].performClick();
        ShadowLooper.idleMainLooper();
    }

    /** nav_looks, then a category of the outfit category tree. */
    private static OutfitsActivity browseOutfits(MainActivity main, String season, String occasion) {
        tapNav(main, R.id.nav_looks);
        tapChild((ExpandableListView) main.findViewById(R.id.expandableListView), season, occasion);
        return open(shadowOf(main).getNextStartedActivity(), OutfitsActivity.class);
    }

    /**
     * Taps an outfit's cell and opens the pager it starts.
     */
    private static ViewOutfitPagerActivity openPager(OutfitsActivity list, int outfitId) throws Exception {
        tapCell(contentList(list), outfitId);
        ViewOutfitPagerActivity pager = open(shadowOf(list).getNextStartedActivity(), ViewOutfitPagerActivity.class);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.outfit_view_pager);
        // The wait covers both the adapter and a laid-out page, so callers can read getChildAt(0)
        // right away.
        waitFor(() -> pages.getAdapter() != null && pages.getChildCount() > 0);
        return pager;
    }

    /** Runs OutfitCategoryActivity as started and picks season / occasion. */
    private static void pickOutfitCategory(Intent request, String season, String occasion) {
        OutfitCategoryActivity picker = open(request, OutfitCategoryActivity.class);
        tapChild((ExpandableListView) picker.findViewById(R.id.expandableListView), season, occasion);
        // A child tap alone must finish this picker; it has no done step.
        assertTrue(picker.isFinishing());
    }

    /** Saves a new outfit: action_save asks for the category first, then the outfit is written. */
    private static int saveNewOutfit(AddEditLookActivity look, String season, String occasion) throws Exception {
        tapMenu(look, R.id.action_save);
        ShadowActivity.IntentForResult request = shadowOf(look).getNextStartedActivityForResult();
        OutfitCategoryActivity picker = open(request.intent, OutfitCategoryActivity.class);
        tapChild((ExpandableListView) picker.findViewById(R.id.expandableListView), season, occasion);
        answer(look, request.intent, picker);
        waitFor(look::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(look).getResultCode());
        // The new outfit's id comes from the editor's result intent; -1 means the extra was
        // absent.
        return shadowOf(look).getResultIntent().getIntExtra("outfit_id", -1);
    }

    /** Adds an item to the outfit through the closet picker (ClosetActivity): category, then the item. */
    private static void addFromCloset(AddEditLookActivity look, String group, String category, int itemId)
            throws Exception {
        tapMenu(look, R.id.action_add_item);
        ShadowActivity.IntentForResult request = shadowOf(look).getNextStartedActivityForResult();
        ClosetActivity closet = open(request.intent, ClosetActivity.class);
        tapChild((ExpandableListView) closet.findViewById(R.id.expandableListView), group, category);
        tapCell(contentList(closet), itemId);
        // The closet picker's result is passed back to the editor, which loads the item in the
        // background; callers wait for it.
        answer(look, request.intent, closet);
    }

    /**
     * Finds the editor's ClothingItem for a closet item id by linear search, failing the test if
     * it is not on the outfit.
     */
    private static AddEditLookActivity.ClothingItem onLook(AddEditLookActivity look, int itemId) {
        for (AddEditLookActivity.ClothingItem i : look.items) {
            if (i.item.id == itemId) return i;
        }
        throw new AssertionError("item " + itemId + " not on the outfit");
    }

    /** Selects an item by tapping its thumbnail in the preview bar (ordered top layer first). */
    private static void pickInBar(AddEditLookActivity look, int itemId) {
        AddEditLookActivity.ClothingItem picked = onLook(look, itemId);
        // The bar lists the top layer first, so the row is the number of items above the picked
        // one. With layers 0, 1 and 2, picking layer 1 leaves one item above it, so row 1 is
        // tapped.
        int position = 0;
        for (AddEditLookActivity.ClothingItem i : look.items) {
            if (i.layerOrder > picked.layerOrder) position++;
        }
        // Pending main-thread work runs first so the bar's row can be found.
        ShadowLooper.idleMainLooper();
        look.previewBar.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(look.selectedItem == picked);
    }

    /** Taps a child row of a category tree by group and child name. */
    private static void tapChild(ExpandableListView tree, String group, String child) {
        ExpandableListAdapter a = tree.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            if (!group.equals(name(a.getGroup(g)))) continue;
            // The group is expanded first so its children have flat list positions to click.
            tree.expandGroup(g);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                if (child.equals(name(a.getChild(g, c)))) {
                    int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    tree.performItemClick(null, flat, a.getChildId(g, c));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no " + group + " / " + child);
    }

    /**
     * Tree rows are Category objects in item trees and OutfitCategory objects otherwise.
     */
    private static String name(Object category) {
        return category instanceof Category ? ((Category) category).name : ((OutfitCategory) category).name;
    }

    /**
     * Looks up an outfit category id by occasion name, and its parent by season name through a
     * subquery. It reads the first row, so the pair must exist.
     */
    private static int outfitCategoryId(String season, String occasion) {
        Cursor c = app().getContentResolver().query(ClosetContentProvider.outfitCategoryUri, new String[]{"_id"},
                "name = ? and parent_outfit_category_id = (select _id from parent_outfit_category where name = ?)",
                new String[]{occasion, season}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /**
     * Reads the outfit_category_id of one outfit row.
     */
    private static int categoryOf(int outfitId) {
        Cursor c = query(ClosetContentProvider.outfitUri, "_id = " + outfitId, "outfit_category_id");
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /**
     * Lists an outfit's item ids in the order OutfitItem returns them; tests compare these lists
     * in order.
     */
    private static List<Integer> itemIdsOf(int outfitId) {
        List<Integer> ids = new ArrayList<>();
        for (OutfitItem i : OutfitItem.getOutfitItemsByOutfitId(app().getContentResolver(), outfitId)) ids.add(i.id);
        return ids;
    }

    /**
     * The where string may end with an order by clause. The cursor comes back on its first row and
     * the caller closes it.
     */
    private static Cursor query(Uri uri, String where, String... columns) {
        Cursor c = app().getContentResolver().query(uri, columns, where, null, null);
        c.moveToFirst();
        return c;
    }

    /**
     * One touch gesture on a view: each step gives the pointers' x,y pairs; the first step puts them down, the last
     * lifts them, the steps between move them. A second after the previous gesture, so no double tap is seen.
     */
    private static void gesture(View view, float[]... steps) {
        // The clock moves on one second first so this gesture is not seen as a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long down = SystemClock.uptimeMillis();
        // Pointer count is the number of x,y pairs in the first step; later steps must give at
        // least as many.
        int pointers = steps[0].length / 2;
        for (int p = 0; p < pointers; p++) {
            // Pointer 0 goes down with ACTION_DOWN. Each further pointer uses ACTION_POINTER_DOWN
            // with its index shifted into the action, and the pointer count grows by one each
            // time.
            int action = p == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (p << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(event(down, action, steps[0], p + 1));
        }
        for (int s = 1; s < steps.length; s++) {
            // Moves are 20 ms apart and carry all pointers.
            view.dispatchTouchEvent(event(down + 20 * s, MotionEvent.ACTION_MOVE, steps[s], pointers));
        }
        float[] last = steps[steps.length - 1];
        // Pointers lift in reverse at the last step's positions: a two-finger gesture sends
        // POINTER_UP for index 1 with two pointers, then ACTION_UP with one.
        for (int p = pointers - 1; p >= 0; p--) {
            int action = p == 0 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (p << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(event(down + 20 * steps.length, action, last, p + 1));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds one finger MotionEvent whose pointer ids equal their indexes, reading only the first
     * pointers pairs of xy.
     */
    private static MotionEvent event(long time, int action, float[] xy, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int p = 0; p < pointers; p++) {
            props[p] = new MotionEvent.PointerProperties();
            props[p].id = p;
            props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
            coords[p].pressure = 1;
            coords[p].size = 1;
        }
        // Down time and event time are both set to time; meta state, buttons, device, edge flags,
        // source and flags are zero and both precisions are 1.
        return MotionEvent.obtain(time, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
