package com.aldevel.app.yourcloset;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;

import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/** Shared steps for the job tests: the app's data as a user would have made it, and its home screen. */
public final class AppFixture {
    private AppFixture() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Main screen as the launcher opens it on a later run (the intro was already seen). */
    public static MainActivity startMain() {
        app().getSharedPreferences("com.aldevel.app.freecloset", Context.MODE_PRIVATE).edit()
                .putInt("APP_VERSION", 80).commit();
        // A fresh default EventBus: it is a static, and the screens of earlier tests, still registered on it,
        // would otherwise take this test's events (sticky ones included).
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps a bottom-navigation or "more" menu entry. */
    public static void tapNav(MainActivity main, int itemId) {
        MenuItem item = new RoboMenuItem(itemId);
        main.onNavigationItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns to caller from the screen it started for a result, as Android does: the caller was paused while
     * that screen was up, gets onActivityResult, then restarts and resumes (where MainActivity acts on pending results).
     */
    public static void returnTo(android.app.Activity caller, android.content.Intent request, int resultCode,
                                android.content.Intent data) {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(caller);
        in.callActivityOnStop(caller);
        org.robolectric.Shadows.shadowOf(caller).receiveResult(request, resultCode, data);
        in.callActivityOnRestart(caller);
        in.callActivityOnStart(caller);
        in.callActivityOnResume(caller);
        ShadowLooper.idleMainLooper();
    }

    /** Id of the seeded subcategory with this name. */
    public static int categoryId(String name) {
        Cursor c = app().getContentResolver().query(ClosetContentProvider.categoryUri, new String[]{"_id"},
                "category = ?", new String[]{name}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** A solid-colour picture saved the way the item editor saves one: WebP image plus thumbnail. */
    public static String saveImage(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        String location = UUID.randomUUID().toString() + ".webp";
        ImageUtils.saveBitmapAsWebp(app(), bitmap, location);
        return location;
    }

    /** Inserts a clothing item with its image files; colors become the caption "c1|c2|...". */
    public static int addItem(int categoryId, int... colors) {
        String image = saveImage(colors.length > 0 ? colors[0] : Color.GRAY);
        ContentValues cv = new ContentValues();
        StringBuilder caption = new StringBuilder();
        for (int color : colors) {
            caption.append(caption.length() > 0 ? "|" : "").append(color);
        }
        cv.put("caption", caption.toString());
        cv.put("image_location", image);
        cv.put("thumbnail_location", ImageUtils.createThumbnail(app(), image));
        cv.put("background_color", Color.WHITE);
        cv.put("category_id", categoryId);
        cv.put("uuid", UUID.randomUUID().toString());
        Uri uri = app().getContentResolver().insert(ClosetContentProvider.itemUri, cv);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /**
     * Inserts an outfit the way the outfit editor saves one (AddEditLookActivity "ADD"): a looks row with its
     * collage image and thumbnail, filed under the first seeded outfit category (All Seasons / Day), then one
     * item_look_b row per item with layer order 1..n.
     */
    public static int addOutfit(int... itemIds) {
        Cursor c = app().getContentResolver().query(ClosetContentProvider.outfitCategoryUri, new String[]{"_id"},
                null, null, "_id asc");
        c.moveToFirst();
        String image = saveImage(Color.LTGRAY);
        ContentValues cv = new ContentValues();
        cv.put("title", "Test Title");
        cv.put("image_location", image);
        cv.put("thumbnail_location", ImageUtils.createThumbnail(app(), image));
        cv.put("outfit_category_id", c.getInt(0));
        cv.put("frame_width", 720);
        cv.put("frame_height", 1280);
        cv.put("background_color", Color.WHITE);
        c.close();
        Uri uri = app().getContentResolver().insert(ClosetContentProvider.outfitUri, cv);
        int outfitId = Integer.parseInt(uri.getLastPathSegment());
        int layer = 0;
        for (int itemId : itemIds) {
            ContentValues iv = new ContentValues();
            iv.put("item_id", itemId);
            iv.put("look_id", outfitId);
            iv.put("item_relative_start_x", 0f);
            iv.put("item_relative_start_y", 0f);
            iv.put("item_relative_scale", 1f);
            iv.put("item_rotation_degrees", 0f);
            iv.put("item_layer_order", ++layer);
            app().getContentResolver().insert(ClosetContentProvider.outfitItemUri, iv);
        }
        return outfitId;
    }

    /** Calendar entry: the item worn on date (y*10000 + month0*100 + day), written by the app's own CalendarItem. */
    public static void wear(int date, int itemId) {
        com.aldevel.app.yourcloset.model.CalendarItem.addItemsToCalendar(app().getContentResolver(), new int[]{itemId}, date);
    }

    /** Calendar entry: the outfit worn on date (y*10000 + month0*100 + day), written by the app's own CalendarItem. */
    public static void wearOutfit(int date, int outfitId) {
        com.aldevel.app.yourcloset.model.CalendarItem.addOutfitsToCalendar(app().getContentResolver(), new int[]{outfitId}, date);
    }
}
