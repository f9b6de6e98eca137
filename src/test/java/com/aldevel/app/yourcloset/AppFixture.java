package com.aldevel.app.yourcloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.SettingsActivity;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Shared steps for the job tests: the app's data as a user would have made it, its screens and what they show. */
public final class AppFixture {
    private AppFixture() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences (APP_VERSION, APP_REVIEW_REQUEST, ...). */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("com.aldevel.app.freecloset", Context.MODE_PRIVATE);
    }

    /** Main screen as the launcher opens it on a later run (the intro was already seen). */
    public static MainActivity startMain() {
        prefs().edit().putInt("APP_VERSION", 80).commit();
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
        if (caller.isFinishing()) { // Android does not bring a finishing screen back
            ShadowLooper.idleMainLooper();
            return;
        }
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

    /** Calendar date as the app stores it, daysAgo days before today: y*10000 + zero-based month*100 + day. */
    public static int calendarDate(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    // ---- waiting, screens and what they show ----

    /**
     * Idles the main looper until the condition holds, at most 20 s: Rx io() queries, loaders, Picasso and AsyncTasks
     * work on their own threads, and Picasso's dispatcher hands results over after a 200 ms batch delay on the
     * paused clock, so each turn also moves that clock on by 10 ms.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) throw new AssertionError("condition not reached in 20 s");
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.yield();
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the screens' background loads and tasks end and deliver within this test. One still running after it
     * would reach the next test's content provider, or register one on this test's files in its place.
     */
    public static void settle() {
        // the pool the screens' CursorLoaders query on; its class is package-private
        ThreadPoolExecutor loads = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                AppFixture.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> {
            int before = busy(loads) + busy(tasks);
            ShadowLooper.idleMainLooper();
            return before + busy(loads) + busy(tasks) == 0;
        });
    }

    private static int busy(ThreadPoolExecutor pool) {
        return pool.getActiveCount() + pool.getQueue().size();
    }

    /** Runs the screen the intent starts, as the system would; it must be the expected one. */
    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Runs the screen the intent starts, whichever it is. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            return open(intent, (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException notThere) {
            throw new AssertionError(notThere);
        }
    }

    /** The finished picker's result goes back to the caller that started it with request, as Android delivers it. */
    public static Intent answer(Activity caller, Intent request, Activity picker) {
        assertTrue(picker.isFinishing());
        Intent data = shadowOf(picker).getResultIntent();
        returnTo(caller, request, shadowOf(picker).getResultCode(), data);
        return data;
    }

    /** The RecyclerView list a screen shows in its content_frame. */
    public static RecyclerView contentList(FragmentActivity screen) {
        return (RecyclerView) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Lays the view out on a phone-sized (1080x1920) screen. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Taps the cell of this clothing item in a closet grid on screen. */
    public static void tapCell(RecyclerView grid, int itemId) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.image);
            if (((ClosetItem) image.getTag(R.id.image)).id == itemId) {
                image.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no cell for item " + itemId);
    }

    /** Text of the TextView with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Text of the TextView with this id on the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button of the AlertDialog on screen (its click is handled through the looper). */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the positive button of the AlertDialog on screen. */
    public static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Title of the AlertDialog on screen. */
    public static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Settings as nav_settings opens it, with the page of this header opened. */
    public static ActivityController<SettingsActivity> openSettings(MainActivity main, int headerId) {
        tapNav(main, R.id.nav_settings);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        ListView list = settings.get().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) list.getItemAtPosition(i);
            if (header.id == headerId) {
                list.performItemClick(null, i, header.id);
            }
        }
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** The settings page of this type on screen. */
    public static <T extends PreferenceFragment> T settingsPage(SettingsActivity settings, Class<T> type) {
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps the preference with this key in the page's list. */
    public static void tapPreference(PreferenceFragment page, String key) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == page.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    // ---- reading the data ----

    /** Number of rows at uri matching where, its ? filled with args. */
    public static int count(Uri uri, String where, Object... args) {
        String[] whereArgs = null;
        if (args.length > 0) {
            whereArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) whereArgs[i] = String.valueOf(args[i]);
        }
        Cursor c = app().getContentResolver().query(uri, null, where, whereArgs, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** These columns of the item's row, as strings (nulls when there is no such item). */
    public static String[] itemColumns(int itemId, String... columns) {
        Cursor c = app().getContentResolver().query(ClosetContentProvider.itemUri, columns,
                "_id = ?", new String[]{String.valueOf(itemId)}, null);
        boolean found = c.moveToFirst();
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) values[i] = found ? c.getString(i) : null;
        c.close();
        return values;
    }

    /** The app's stored image file of this name. */
    public static File file(String location) {
        return new File(app().getExternalFilesDir(null), location);
    }
}
