/*
 * Two Robolectric tests drive background jobs from the settings screens: exporting every stored
 * image to the gallery, and turning unused pictures back into items or outfits. Each test seeds
 * rows and images with the AppFixture helpers, starts MainActivity, opens a settings page and taps
 * a preference. It then waits on the resulting service or activity before checking provider rows,
 * files on disk and sent broadcasts. The private helpers at the end press recovery buttons and
 * read the most recently inserted row of a table.
 */
package com.aldevel.app.yourcloset.service;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.addOutfit;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.count;
import static com.aldevel.app.yourcloset.AppFixture.file;
import static com.aldevel.app.yourcloset.AppFixture.openSettings;
import static com.aldevel.app.yourcloset.AppFixture.saveImage;
import static com.aldevel.app.yourcloset.AppFixture.settingsPage;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapPreference;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.RecoverImagesActivity;
import com.aldevel.app.yourcloset.activity.SettingsActivity;
import com.aldevel.app.yourcloset.activity.fragment.ExportPreferenceFragment;
import com.aldevel.app.yourcloset.activity.fragment.GeneralPreferenceFragment;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J33 export all images to the gallery, J34 recover orphaned images. */
@RunWith(RobolectricTestRunner.class)
public class ExportRecoverJobsTest {
    @After
    public void settleBackgroundWork() {
        // @After runs even when a test fails, so the fixture's settle step also runs after a
        // failed test.
        settle();
    }

    /**
     * J33: Settings > Export > Export Images; the user leaves the screen while it runs and on return reads the count
     * from the sticky event. Each item's and outfit's image is a watermarked JPEG in Pictures/YourCloset, scanned.
     */
    @Test
    public void exportWritesEveryImageAndReportsTheCount() throws Exception {
        // Two items plus the outfit below give three images, the 3 expected in the summary and in
        // the folder count.
        int shirt = addItem(categoryId("T-Shirts"), Color.RED);
        int jeans = addItem(categoryId("Jeans"), Color.BLUE);
        addOutfit(shirt, jeans);
        MainActivity main = startMain();
        ActivityController<SettingsActivity> settings = openSettings(main, R.id.export_header);
        PreferenceFragment page = settingsPage(settings.get(), ExportPreferenceFragment.class);

        tapPreference(page, "export_images");
        // The tap only records a start request, so the test takes that intent and runs the service
        // itself with flags 0 and start id 1.
        Intent request = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(ExportImageService.class, request).create().startCommand(0, 1);
        // Stopping the screen first means the job ends while the screen is away; after resume the
        // summary must come from the sticky event.
        settings.pause().stop();
        waitFor(() -> !ExportImageService.isExporting());
        settings.start().resume();
        // Runs queued main-thread work, such as the summary update, before the summary is read.
        ShadowLooper.idleMainLooper();

        assertEquals("successfully exported: 3 images", page.findPreference("export_images").getSummary().toString());
        // listFiles returns null when the folder is missing, so a missing folder fails the test
        // with an exception instead of an assertion.
        File[] jpegs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YourCloset").listFiles();
        assertEquals(3, jpegs.length);
        List<Uri> scanned = new ArrayList<>();
        // Keeps only the data URIs of media-scanner broadcasts, so each exported file can be
        // matched against them below.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) scanned.add(broadcast.getData());
        }
        for (File jpeg : jpegs) {
            assertTrue(scanned.contains(Uri.fromFile(jpeg)));
            Bitmap image = BitmapFactory.decodeFile(jpeg.getPath());
            // The width stays that of the 40x60 picture, while the added band only grows the
            // height.
            assertEquals(40, image.getWidth());
            assertTrue(image.getHeight() > 60); // the watermark band below the 40x60 picture
        }
    }

    /**
     * J34: seven taps on the version row open the recovery screen; of the unused pictures (thumbnails and used
     * images left out) one becomes an item without category, one an outfit, one is ignored; then none remain.
     */
    @Test
    public void recoverOrphanedImagesAsClothesOrOutfit() throws Exception {
        addItem(categoryId("T-Shirts"), Color.RED);
        // Three pictures are saved with no row pointing at them; the thumbnail made for the third
        // must not be offered as a picture of its own.
        List<String> orphans = new ArrayList<>(Arrays.asList(saveImage(Color.GREEN), saveImage(Color.YELLOW), saveImage(Color.CYAN)));
        ImageUtils.createThumbnail(app(), orphans.get(2));
        // Baseline taken after seeding, so the checks below compare against it instead of a fixed
        // count.
        int items = count(ClosetContentProvider.itemUri, null);
        MainActivity main = startMain();
        PreferenceFragment page = settingsPage(openSettings(main, R.id.general_header).get(), GeneralPreferenceFragment.class);

        for (int i = 0; i < 7; i++) tapPreference(page, "app_version");
        // The seventh tap starts the recovery activity; its intent is replayed here and setup()
        // takes it through create, start and resume.
        RecoverImagesActivity recover = Robolectric.buildActivity(RecoverImagesActivity.class,
                shadowOf(page.getActivity()).getNextStartedActivity()).setup().get();
        ImageView picture = (ImageView) recover.findViewById(R.id.repairImage);
        // The first picture and the hidden loading panel show that the background load has
        // finished before any button is pressed.
        waitFor(() -> picture.getDrawable() != null && recover.findViewById(R.id.loadingPanel).getVisibility() == View.INVISIBLE);

        recover.findViewById(R.id.actionAsClothes).performClick(); // a double tap files the picture once
        choose(recover, R.id.actionAsClothes);
        // Two clicks on the button but one new row shows the picture was filed only once.
        assertEquals(items + 1, count(ClosetContentProvider.itemUri, null));
        // remove returns true only if the new row's path is one of the saved pictures, and taking
        // it out stops the outfit check from matching the same path.
        assertTrue(orphans.remove(newest(ClosetContentProvider.itemUri, "image_location")));
        // getInt returns 0 for a SQL NULL, so 0 here means the item was stored with no category.
        assertEquals(0, newestInt(ClosetContentProvider.itemUri, "category_id")); // null: shown as imported
        assertTrue(file(newest(ClosetContentProvider.itemUri, "thumbnail_location")).exists());

        choose(recover, R.id.actionAsOutfit);
        assertEquals(1, count(ClosetContentProvider.outfitUri, null));
        assertTrue(orphans.remove(newest(ClosetContentProvider.outfitUri, "image_location")));

        recover.findViewById(R.id.actionIgnore).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // With no picture left a dialog appears; the unchanged counts show the ignored picture
        // produced neither an item nor an outfit.
        assertEquals(items + 1, count(ClosetContentProvider.itemUri, null)); // the ignored picture gets no row
        assertEquals(1, count(ClosetContentProvider.outfitUri, null));
    }

    // ---- steps ----

    /** Presses one of the recovery buttons and waits for the next picture. */
    private static void choose(RecoverImagesActivity recover, int buttonId) throws Exception {
        ImageView picture = (ImageView) recover.findViewById(R.id.repairImage);
        // The drawable reference is compared by identity, so any newly set drawable ends the wait.
        Drawable shown = picture.getDrawable();
        recover.findViewById(buttonId).performClick();
        waitFor(() -> picture.getDrawable() != shown);
    }

    private static String newest(Uri uri, String column) {
        // Sorting by _id descending puts the last inserted row first; an empty table makes
        // moveToFirst false and getString throw.
        Cursor c = app().getContentResolver().query(uri, new String[]{column}, null, null, "_id desc");
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static int newestInt(Uri uri, String column) {
        // Same query as newest, but reads the column as an int.
        Cursor c = app().getContentResolver().query(uri, new String[]{column}, null, null, "_id desc");
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }
}
