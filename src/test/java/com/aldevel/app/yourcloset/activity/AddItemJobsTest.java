/*
 * Drives the item-adding screens end to end under Robolectric. Each test starts MainActivity
 * through AppFixture, registers PhoneMediaStore under the media authority to serve camera targets
 * and gallery pictures, and passes intents and results back the way Android delivers them.
 * Pictures come from photo(), a grey backdrop with a red block in the middle, so checks can read
 * alpha and colour at known pixels, and assertNear absorbs JPEG loss. Outcomes are read back from
 * ClosetContentProvider rows and the WebP files they name.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.contentList;
import static com.aldevel.app.yourcloset.AppFixture.dialogTitle;
import static com.aldevel.app.yourcloset.AppFixture.file;
import static com.aldevel.app.yourcloset.AppFixture.itemColumns;
import static com.aldevel.app.yourcloset.AppFixture.returnTo;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapCell;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.text;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ColorPalette;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** J8, J9, J13, J14, J17: add an item from a photo, import from the gallery, re-edit, replace, background colour. */
@RunWith(RobolectricTestRunner.class)
public class AddItemJobsTest {
    /**
     * Runs after every test, failed ones included, so no test leaves background work running.
     */
    @After
    public void settleBackgroundWork() {
        settle();
    }

    /**
     * Light grey, 238 in each channel; tap-erase is expected to clear it.
     */
    private static final int BACKDROP = Color.rgb(238, 238, 238);
    /**
     * Differs from BACKDROP by 208 in green and blue, far past assertNear's 40, so the two colours
     * never pass as each other.
     */
    private static final int SHIRT = Color.rgb(200, 30, 30);

    /** J8: camera photo -> editor (tap-erase, erase + undo, rotate/crop, pick colour) -> category -> saved item. */
    @Test
    public void addItemFromCameraPhoto() throws Exception {
        // The provider is registered before the camera is used, since takePhoto writes through the
        // content resolver to the Uri it hands out.
        PhoneMediaStore media = mediaStore();
        MainActivity main = startMain();
        // Granted before the tap, so nothing comes between the tap and the capture intent the test
        // expects next.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, as on a phone with a camera
        // app.
        installCamera();

        tapNav(main, R.id.nav_add_clothes);
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The editor is expected to reuse this file's name as the item's image_location.
        File photo = media.file(output);
        takePhoto(photo(300, 400), output);
        // No data intent: a camera given EXTRA_OUTPUT writes to that target and returns only
        // RESULT_OK.
        returnTo(main, shot.intent, Activity.RESULT_OK, null);

        Intent editIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(photo.getName(), editIntent.getStringExtra("image_location"));
        AddEditItemActivity editor = Robolectric.buildActivity(AddEditItemActivity.class, editIntent).setup().get();
        // The picture loads over several looper turns; waitFor idles until the editor has a
        // bitmap.
        waitFor(() -> editor.bitmap != null);
        // The colour the editor detected on load must be the shirt's, within JPEG loss.
        assertNear(SHIRT, editor.item.primaryColor);

        // tap-erase: a tap on the backdrop traces it and apply clears it
        editor.findViewById(R.id.tap_erase).performClick();
        // Pixel (20, 20) is backdrop, because in a 300x400 photo the shirt starts at x 100, y 100.
        touch(editor, MotionEvent.ACTION_DOWN, 20, 20);
        // The tap counts as done once the undo stack holds an entry, which can take several looper
        // turns.
        waitFor(() -> !editor.undoStack.isEmpty());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        // (10, 10) is outside the shirt, so a fully transparent pixel there shows the backdrop was
        // cleared, while (150, 200), the shirt's centre, keeps its red.
        assertEquals(0, Color.alpha(editor.bitmap.getPixel(10, 10)));
        assertNear(SHIRT, editor.bitmap.getPixel(150, 200));

        // manual erase, then undo keeps the shirt whole
        editor.findViewById(R.id.manual_edit).performClick();
        touch(editor, MotionEvent.ACTION_DOWN, 150, 200);
        // One stroke pushes exactly one undo entry, so a single undo brings the shirt back.
        assertEquals(1, editor.undoStack.size());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_undo));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertNear(SHIRT, editor.bitmap.getPixel(150, 200));

        // rotate a quarter turn and crop to the whole picture: the bitmap lies on its side
        editor.findViewById(R.id.crop_image).performClick();
        editor.findViewById(R.id.rotate_image).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        // After the quarter turn the 300x400 picture is wider than tall; width is kept for the
        // colour pick and for the saved file check.
        int width = editor.bitmap.getWidth();
        assertTrue(width > editor.bitmap.getHeight());

        // pick the primary colour: the backdrop first, then the shirt
        editor.findViewById(R.id.selected_catalog_color).performClick();
        // (2, 2) lies on pixels cleared by tap-erase, so the pick yields 0, a fully transparent
        // colour.
        touch(editor, MotionEvent.ACTION_DOWN, 2, 2);
        assertEquals(0, editor.item.primaryColor);
        // The bitmap centre lies on the shirt; ringAround then looks for the white marker near the
        // same point on screen.
        touch(editor, MotionEvent.ACTION_MOVE, width / 2f, editor.bitmap.getHeight() / 2f);
        assertTrue(ringAround(editor, editor.getImageBounds().centerX(), editor.getImageBounds().centerY()));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));

        // save without a category: the picker opens, T-Shirts is chosen, the item is written
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The picker's result has to be returned to the editor before the item row is written.
        ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("select", ask.intent.getStringExtra("action"));
        Intent chosen = pickCategory(ask.intent, "Tops", "T-Shirts");
        returnTo(editor, ask.intent, Activity.RESULT_OK, chosen);
        // isFinishing is polled because the save completes over several looper turns.
        waitFor(editor::isFinishing);

        try (Cursor c = app().getContentResolver().query(ClosetContentProvider.itemUri,
                new String[]{"caption", "image_location", "thumbnail_location", "background_color", "category_id", "uuid"},
                null, null, null)) {
            // Exactly one row, so the save inserted once.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The caption holds the primary colour as a decimal int, set by the last pick, which
            // was on the shirt.
            assertNear(SHIRT, Integer.parseInt(c.getString(0)));
            assertEquals(photo.getName(), c.getString(1));
            // The thumbnail name is the image name with -thumbnail before the .webp extension.
            assertEquals(photo.getName().replace(".webp", "-thumbnail.webp"), c.getString(2));
            assertEquals(Color.WHITE, c.getInt(3));
            assertEquals(categoryId("T-Shirts"), c.getInt(4));
            assertNotNull(c.getString(5));
            Bitmap saved = webp(c.getString(1));
            assertEquals(width, saved.getWidth());
            // Pixel (0, 0) is a cleared backdrop pixel, and it stays transparent after the round
            // trip through WebP.
            assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
            // Thumbnails are expected to be 200 pixels wide, whatever the width of the source.
            assertEquals(200, webp(c.getString(2)).getWidth());
        }

        tapNav(main, R.id.nav_closet);
        RecyclerView grid = contentList(main);
        // The grid's adapter fills in asynchronously; a count of one shows the closet lists the
        // new item.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
    }

    /** J8 tap-erase on a photo as big as the editor takes one (2048x1536): the backdrop goes, the shirt stays whole. */
    @Test
    public void tapEraseOfAFullSizePhotoKeepsTheShirt() throws Exception {
        PhoneMediaStore media = mediaStore();
        MainActivity main = startMain();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        installCamera();
        tapNav(main, R.id.nav_add_clothes);
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        takePhoto(photo(2048, 1536), (Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        returnTo(main, shot.intent, Activity.RESULT_OK, null);
        AddEditItemActivity editor = Robolectric.buildActivity(AddEditItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> editor.bitmap != null);

        editor.findViewById(R.id.tap_erase).performClick();
        touch(editor, MotionEvent.ACTION_DOWN, 20, 20);
        waitFor(() -> !editor.undoStack.isEmpty());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertEquals(0, Color.alpha(editor.bitmap.getPixel(10, 10)));
        // the shirt spans x 682..1364, y 384..1151; all of it but a 3-pixel rim is kept
        for (int x = 685; x <= 1361; x++) {
            for (int y = 387; y <= 1148; y++) {
                // The message names the pixel, so a hole in the shirt reports where it is.
                assertEquals(x + "," + y, 255, Color.alpha(editor.bitmap.getPixel(x, y)));
            }
        }
    }

    /** J9: import three gallery pictures into a chosen category; the one that cannot be stored is reported. */
    @Test
    public void importFromGallery() throws Exception {
        PhoneMediaStore media = mediaStore();
        // Three gallery entries: an upright photo, one whose orientation column says 90 degrees,
        // and a 400x1 sliver; only the first two are expected to be stored.
        Uri upright = media.add(picture(photo(300, 400), "a.jpg"), 0);
        Uri sideways = media.add(picture(photo(300, 400), "b.jpg"), 90);
        Uri sliver = media.add(picture(photo(400, 1), "c.jpg"), 0);
        MainActivity main = startMain();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        tapNav(main, R.id.nav_import_clothes);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        // The target category is chosen first, and its result must be returned before the gallery
        // pick starts.
        returnTo(main, ask.intent, Activity.RESULT_OK, pickCategory(ask.intent, "Bottoms", "Jeans"));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // ClipData carries several picked Uris, as a gallery returns them when
        // EXTRA_ALLOW_MULTIPLE is honoured.
        ClipData clip = ClipData.newRawUri("", upright);
        clip.addItem(new ClipData.Item(sideways));
        clip.addItem(new ClipData.Item(sliver));
        picked.setClipData(clip);
        returnTo(main, pick.intent, Activity.RESULT_OK, picked);
        // The import runs as an AsyncTask; polling its status waits until all three pictures are
        // handled.
        waitFor(() -> main.importTask.getStatus() == AsyncTask.Status.FINISHED);

        try (Cursor c = app().getContentResolver().query(ClosetContentProvider.itemUri,
                new String[]{"caption", "image_location", "thumbnail_location", "category_id"}, null, null, "_id")) {
            assertEquals(2, c.getCount());
            // Rows come in _id order: the upright picture stays 300x400, and the 90-degree one is
            // turned to 400x300 by its orientation.
            int[][] sizes = {{300, 400}, {400, 300}};
            for (int[] size : sizes) {
                c.moveToNext();
                assertNear(SHIRT, Integer.parseInt(c.getString(0)));
                Bitmap image = webp(c.getString(1));
                assertEquals(size[0], image.getWidth());
                assertEquals(size[1], image.getHeight());
                assertEquals(200, webp(c.getString(2)).getWidth());
                assertEquals(categoryId("Jeans"), c.getInt(3));
            }
        }
        Notification done = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100002);
        // Three tried, two stored, one failed: the sliver.
        assertEquals("Imported 2 of 3 Images. Unable to import 1 images", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app().getString(R.string.toast_message_items_imported_success), ShadowToast.getTextOfLatestToast());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals("Few imports failed", dialogTitle());
        RecyclerView grid = contentList(main);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
    }

    /** J9 rules: the target category is asked for, forgotten after a cancelled pick, and taken from the category being browsed. */
    @Test
    public void importTargetCategory() {
        MainActivity main = startMain();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        tapNav(main, R.id.nav_import_clothes);
        // With no import category set, the tap opens the category picker first.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditItemCategoryActivity.class.getName(), ask.intent.getComponent().getClassName());
        returnTo(main, ask.intent, Activity.RESULT_OK, pickCategory(ask.intent, "Bottoms", "Jeans"));
        // Cancelling the gallery pick that followed must drop the chosen category, so the next tap
        // asks again.
        returnTo(main, shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        tapNav(main, R.id.nav_import_clothes);
        assertEquals(EditItemCategoryActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Browsing a category in the main screen's own tree makes it the import target, so the
        // next tap opens the gallery directly.
        ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.expandableListView);
        clickCategory(tree, "Bottoms", "Jeans");
        tapNav(main, R.id.nav_import_clothes);
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals(categoryId("Jeans"), main.importCategoryId);
    }

    /** J13 + J17 in the editor: re-open an item's picture, erase part, change the background, save over its files and row, leaving mid-save. */
    @Test
    public void reEditItemPicture() throws Exception {
        // The file names are recorded first, to show that the edit writes over the same files.
        int id = itemWithPhoto();
        String[] before = files(id);
        ViewItemPagerActivity pager = openItem(startMain(), id);

        pager.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_item));
        Intent editIntent = shadowOf(pager).getNextStartedActivity();
        assertEquals("EDIT", editIntent.getStringExtra("action"));
        // The controller is kept so the editor can be paused, stopped and destroyed in the middle
        // of the save.
        ActivityController<AddEditItemActivity> editing = Robolectric.buildActivity(AddEditItemActivity.class, editIntent).setup();
        AddEditItemActivity editor = editing.get();
        waitFor(() -> editor.bitmap != null);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_background_color));
        ShadowActivity.IntentForResult bg = shadowOf(editor).getNextStartedActivityForResult();
        // pickSwatch finds the colour in ColorPalette.ITEMS by its exact string.
        returnTo(editor, bg.intent, Activity.RESULT_OK, pickSwatch(bg.intent, "#BBDEFB"));
        // The editor shows the new background on the image view at once, before saving.
        assertEquals(Color.parseColor("#BBDEFB"), ((ColorDrawable) editor.findViewById(R.id.image_view).getBackground()).getColor());

        editor.findViewById(R.id.manual_edit).performClick();
        // (150, 200) is the shirt's centre in the 300x400 photo, so this stroke erases part of the
        // shirt.
        touch(editor, MotionEvent.ACTION_DOWN, 150, 200);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        List<Runnable> saving = new ArrayList<>();
        // The paused AsyncTask executor is swapped for a list, so the save task is held until the
        // editor has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        editing.pause().stop().destroy(); // the user leaves while the picture is still being written
        // The held tasks run after destroy, so the save has to complete with its screen gone.
        saving.forEach(Runnable::run);
        waitFor(editor::isFinishing);

        String[] after = files(id);
        // The names are unchanged, so the edit overwrote the item's existing image and thumbnail.
        assertEquals(before[0], after[0]);
        assertEquals(before[1], after[1]);
        assertEquals(Color.parseColor("#BBDEFB"), Integer.parseInt(after[2]));
        // The stroke at (150, 200) is transparent in the saved image, while (110, 110), inside the
        // shirt and away from the stroke, stays red.
        assertEquals(0, Color.alpha(webp(after[0]).getPixel(150, 200)));
        assertNear(SHIRT, webp(after[0]).getPixel(110, 110));
        // The thumbnail is 200 wide, two thirds of 300, so (150, 200) maps to (100, 133).
        assertEquals(0, Color.alpha(webp(after[1]).getPixel(100, 133)));
    }

    /** J14: replace an item's photo: apply with none fails; a camera shot, then a gallery pick, is applied (a cancelled camera keeps it). */
    @Test
    public void replaceItemPhoto() throws Exception {
        PhoneMediaStore media = mediaStore();
        // A 120x90 picture, so its width tells it apart from the 300-wide camera shot in the saved
        // file.
        Uri gallery = media.add(picture(photo(120, 90), "g.jpg"), 0);
        int id = itemWithPhoto();
        String[] old = files(id);
        ViewItemPagerActivity pager = openItem(startMain(), id);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        installCamera();

        pager.onOptionsItemSelected(new RoboMenuItem(R.id.action_replace_image));
        ReplaceImageActivity replace = Robolectric.buildActivity(ReplaceImageActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        // Applying before any picture is chosen must show the saving error toast and keep the
        // screen open.
        replace.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply_replace));
        assertEquals(app().getString(R.string.toast_message_unknown_saving_error), ShadowToast.getTextOfLatestToast());
        assertFalse(replace.isFinishing());

        replace.onOptionsItemSelected(new RoboMenuItem(R.id.action_replace_camera));
        ShadowActivity.IntentForResult shot = shadowOf(replace).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        takePhoto(photo(300, 400), output);
        returnTo(replace, shot.intent, Activity.RESULT_OK, null);
        // The camera's result is copied to a file of the screen's own; imageFile differing from
        // the camera target shows that copy exists.
        waitFor(() -> replace.imageFile != null && !replace.imageFile.equals(media.file(output)));
        assertEquals(300, BitmapFactory.decodeFile(replace.imageFile.getPath()).getWidth());
        assertNotNull(((ImageView) replace.findViewById(R.id.replacementItemImage)).getDrawable());

        // Kept so the next wait can tell when the gallery pick has replaced the camera copy.
        File shotCopy = replace.imageFile;
        replace.onOptionsItemSelected(new RoboMenuItem(R.id.action_replace_gallery));
        ShadowActivity.IntentForResult pick = shadowOf(replace).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        returnTo(replace, pick.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        waitFor(() -> !shotCopy.equals(replace.imageFile));
        // Cancelling this camera leaves imageFile on the gallery copy, so the applied image is 120
        // wide, not 300.
        replace.onOptionsItemSelected(new RoboMenuItem(R.id.action_replace_camera)); // opened, then cancelled
        returnTo(replace, shadowOf(replace).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        replace.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply_replace));
        assertTrue(replace.isFinishing());

        String[] now = files(id);
        // The row now names the replacement file, and its thumbnail is made again at 200 wide.
        assertEquals(replace.imageFile.getName(), now[0]);
        assertEquals(120, webp(now[0]).getWidth());
        assertEquals(200, webp(now[1]).getWidth());
        // The old image file stays on disk after the replacement.
        assertTrue(file(old[0]).exists());
    }

    /** J17 from the item pager: the palette's colour is saved on the item shown. */
    @Test
    public void changeItemBackgroundColor() throws Exception {
        int id = itemWithPhoto();
        ViewItemPagerActivity pager = openItem(startMain(), id);

        pager.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_background_color));
        ShadowActivity.IntentForResult bg = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(BackgroundColorActivity.class.getName(), bg.intent.getComponent().getClassName());
        returnTo(pager, bg.intent, Activity.RESULT_OK, pickSwatch(bg.intent, "#795548"));

        // Index 2 of files(id) is background_color, stored as the int colour.
        assertEquals(Color.parseColor("#795548"), Integer.parseInt(files(id)[2]));
    }

    // ---- steps private to these jobs ----

    /** A photo as a camera takes it: a red shirt on a light grey backdrop. */
    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(BACKDROP);
        // The shirt fills the middle third of the width and the middle half of the height; for
        // 300x400 that is x 100..199 and y 100..299.
        for (int x = w / 3; x < 2 * w / 3; x++) {
            for (int y = h / 4; y < 3 * h / 4; y++) {
                b.setPixel(x, y, SHIRT);
            }
        }
        return b;
    }

    /** A T-shirt item whose picture is a 300x400 photo. */
    private static int itemWithPhoto() {
        int id = addItem(categoryId("T-Shirts"), SHIRT);
        String[] files = files(id);
        // addItem's row points at a solid-colour picture; writing a photo over that file, and
        // making its thumbnail again, gives the editor a shirt under the same name.
        ImageUtils.saveBitmapAsWebp(app(), photo(300, 400), files[0]);
        ImageUtils.createThumbnail(app(), files[0]);
        return id;
    }

    /** image_location, thumbnail_location and background_color of the item's row. */
    private static String[] files(int id) {
        return itemColumns(id, "image_location", "thumbnail_location", "background_color");
    }

    /** Opens the closet and taps the item's cell: its page in the item pager. */
    private static ViewItemPagerActivity openItem(MainActivity main, int id) throws Exception {
        tapNav(main, R.id.nav_closet);
        RecyclerView grid = contentList(main);
        // Children are needed, not just an adapter, because tapCell searches the laid-out cells.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        tapCell(grid, id);
        ViewItemPagerActivity pager = Robolectric.buildActivity(ViewItemPagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pages = (ViewPager) pager.findViewById(R.id.item_view_pager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        return pager;
    }

    /** Runs the background colour screen the intent opens and taps the swatch; returns its result. */
    private static Intent pickSwatch(Intent intent, String color) {
        BackgroundColorActivity palette = Robolectric.buildActivity(BackgroundColorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView swatches = contentList(palette);
        // Every palette colour must be listed, so that indexOf gives the swatch's adapter
        // position.
        assertEquals(ColorPalette.ITEMS.size(), swatches.getAdapter().getItemCount());
        // Laying the list out at 720x1280 creates the view holders that
        // findViewHolderForAdapterPosition reads; the wanted swatch must fall inside that area.
        swatches.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        swatches.layout(0, 0, 720, 1280);
        swatches.findViewHolderForAdapterPosition(ColorPalette.ITEMS.indexOf(color)).itemView.performClick();
        assertTrue(palette.isFinishing());
        return shadowOf(palette).getResultIntent();
    }

    /** Taps a category row on a category tree. */
    private static void clickCategory(ExpandableListView tree, String group, String child) {
        for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++) {
            // Group and child rows are matched by the text their views show, as a user would read
            // them.
            if (!group.equals(text(tree.getExpandableListAdapter().getGroupView(g, false, null, tree), R.id.category_list_header))) continue;
            tree.expandGroup(g);
            for (int c = 0; c < tree.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (!child.equals(text(tree.getExpandableListAdapter().getChildView(g, c, false, null, tree), R.id.category_list_item))) continue;
                // performItemClick takes a flat position, which counts every group row and
                // expanded child before this one, so the group is expanded first.
                int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                tree.performItemClick(null, flat, c);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no category " + child);
    }

    /** A picture in the phone's gallery folder. */
    private static File picture(Bitmap bitmap, String name) throws Exception {
        // Written to the app's cache directory; PhoneMediaStore.add then gives it a content Uri.
        File file = new File(app().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The camera app writes its JPEG where EXTRA_OUTPUT points. */
    private static void takePhoto(Bitmap bitmap, Uri output) throws Exception {
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static PhoneMediaStore mediaStore() {
        return Robolectric.buildContentProvider(PhoneMediaStore.class).create(MediaStore.AUTHORITY).get();
    }

    /**
     * The system's media store, an outside app: Android 11+ scans a file:// camera target into a
     * content Uri (app target SDK below 30), and the gallery hands out its images as content Uris
     * with an orientation column.
     */
    public static final class PhoneMediaStore extends ContentProvider {
        /**
         * Index i of both lists belongs to Uri .../media/(i + 1).
         */
        private final List<File> files = new ArrayList<>();
        private final List<Integer> orientations = new ArrayList<>();

        Uri add(File file, int orientation) {
            files.add(file);
            orientations.add(orientation);
            // Numbers start at 1, so the first file added is .../media/1.
            return Uri.parse("content://media/external/images/media/" + files.size());
        }

        File file(Uri uri) {
            // Maps .../media/3 back to index 2; an unknown number throws
            // IndexOutOfBoundsException.
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg), 0));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the backing file in the mode the resolver asks for, so what takePhoto writes
            // lands in it.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the orientation column is offered, whatever projection is asked for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            c.addRow(new Object[]{orientations.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every entry reports JPEG, the format that picture() and takePhoto write.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Bitmap webp(String location) {
        // file() resolves the name in the app's external files directory; a missing or undecodable
        // file fails with the name as the message.
        Bitmap b = BitmapFactory.decodeFile(file(location).getPath());
        assertNotNull(location, b);
        return b;
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE. */
    private static void installCamera() {
        // The package manager only has to resolve the intent to this component; no activity class
        // behind it is run.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // An implicit intent only matches a filter that lists CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Runs the category picker the intent opens and taps the child row; returns its result. */
    private static Intent pickCategory(Intent intent, String group, String child) {
        EditItemCategoryActivity picker = Robolectric.buildActivity(EditItemCategoryActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        clickCategory((ExpandableListView) picker.findViewById(R.id.expandableListView), group, child);
        // Tapping a child row is expected to finish the picker with its result set.
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    /** A finger on the editor's image at bitmap pixel (x, y). */
    private static void touch(AddEditItemActivity editor, int action, float x, float y) {
        RectF bounds = editor.getImageBounds();
        // Maps a bitmap pixel onto the displayed image; with bounds starting at 0 and 600 wide
        // over a 300-pixel bitmap, x 150 becomes 0 + 150 * 600 / 300 = 300.
        float sx = bounds.left + x * bounds.width() / editor.bitmap.getWidth();
        float sy = bounds.top + y * bounds.height() / editor.bitmap.getHeight();
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with meta state 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, sx, sy, 0);
        editor.findViewById(R.id.image_view).dispatchTouchEvent(e);
        e.recycle();
        // Idling runs whatever the touch posted before the caller checks the results.
        ShadowLooper.idleMainLooper();
    }

    /** The picker's white ring is drawn near screen point (x, y) on the editor's image. */
    private static boolean ringAround(AddEditItemActivity editor, float x, float y) {
        // Only the image view's drawable is drawn into a screen-sized bitmap, so the ring is
        // looked for without the layout's other views.
        Bitmap screen = Bitmap.createBitmap(editor.getAvailableSize().x, editor.getAvailableSize().y, Bitmap.Config.ARGB_8888);
        ((ImageView) editor.findViewById(R.id.image_view)).getDrawable().draw(new Canvas(screen));
        // Searches a square reaching twice the pick radius on each side of the point for any pure
        // white pixel.
        for (int i = (int) x - 2 * editor.pickRadius; i <= x + 2 * editor.pickRadius; i++) {
            for (int j = (int) y - 2 * editor.pickRadius; j <= y + 2 * editor.pickRadius; j++) {
                if (screen.getPixel(i, j) == Color.WHITE) return true;
            }
        }
        return false;
    }

    /** Same colour give or take the camera's JPEG loss. */
    private static void assertNear(int expected, int actual) {
        // d is the largest channel difference; SHIRT (200, 30, 30) against (215, 45, 20) gives d =
        // 15.
        int d = Math.max(Math.abs(Color.red(expected) - Color.red(actual)),
                Math.max(Math.abs(Color.green(expected) - Color.green(actual)), Math.abs(Color.blue(expected) - Color.blue(actual))));
        // Passes when d is at most 40 and the colour is fully opaque; the actual colour in hex is
        // the failure message.
        assertTrue(Integer.toHexString(actual), d <= 40 && Color.alpha(actual) == 255);
    }
}
