/*
 * Robolectric tests that drive the app's entry-point screens end to end: the first-run and upgrade
 * tour, the camera colour scan, help and feedback, the rate prompt, premium gating in settings,
 * and the colour picker. Each test starts or opens activities through the shared fixture, reads
 * the intents and results they produce from Robolectric shadows, and passes results back to the
 * main screen with returnTo. State shared across steps lives in the stored preferences
 * (APP_VERSION and APP_REVIEW_REQUEST), in the static fields of the CameraWithSensor shadow, and
 * in the static allowed flag of AccessGuard, which the premium test flips and then restores. The
 * private helpers at the end script the camera's picture, the item editor round trip, touches on
 * image pixels and reading ids from the closet grid.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.addItem;
import static com.aldevel.app.yourcloset.AppFixture.app;
import static com.aldevel.app.yourcloset.AppFixture.categoryId;
import static com.aldevel.app.yourcloset.AppFixture.contentList;
import static com.aldevel.app.yourcloset.AppFixture.layOut;
import static com.aldevel.app.yourcloset.AppFixture.open;
import static com.aldevel.app.yourcloset.AppFixture.prefs;
import static com.aldevel.app.yourcloset.AppFixture.press;
import static com.aldevel.app.yourcloset.AppFixture.returnTo;
import static com.aldevel.app.yourcloset.AppFixture.saveImage;
import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.startMain;
import static com.aldevel.app.yourcloset.AppFixture.tapNav;
import static com.aldevel.app.yourcloset.AppFixture.text;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.AppIntroFragment;
import com.aldevel.app.yourcloset.activity.fragment.GeneralPreferenceFragment;
import com.aldevel.app.yourcloset.activity.fragment.IntroRatingFragment;
import com.aldevel.app.yourcloset.image.AccessGuard;
import com.aldevel.app.yourcloset.image.ColorDistance;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.view.adapter.ClosetItemAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J2, J7, J35-J38: intro tour, colour scan, help and feedback, rate, premium entry, colour picker. */
@RunWith(RobolectricTestRunner.class)
public class AppEntryJobsTest {
    @After
    public void settleBackgroundWork() {
        settle();
    }

    /**
     * Expected target of the rating slide and of the prompt's positive button; WEB_STORE is the
     * https form expected when nothing can open the market scheme.
     */
    private static final String STORE = "market://details?id=com.aldevel.app.freecloset";
    private static final String WEB_STORE = "https://play.google.com/store/apps/details?id=com.aldevel.app.freecloset";
    /**
     * Stored as a Jeans item so that it counts beside pure blue at the default match but drops out
     * at 90 %, which takes the count from 2 to 1.
     */
    private static final int BLUISH = Color.rgb(30, 30, 230); // 18 from BLUE in Lab

    @Test
    public void j2_firstRunShowsTheFullTourThenTheEmptyClosetHint() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // APP_VERSION 0
        // The tour is started for result with request code 5 and carries the stored version as
        // initial_version; APP_VERSION is already 80 before the tour is even opened.
        ShadowActivity.IntentForResult tour = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, tour.requestCode);
        assertEquals(0, tour.intent.getIntExtra("initial_version", -1));
        assertEquals(80, prefs().getInt("APP_VERSION", 0));

        AppIntroActivity intro = open(tour.intent, AppIntroActivity.class);
        // From version 0 the tour has 13 slides, the first titled with the navigation text; Done
        // on index 12, the last slide, finishes it.
        assertEquals(13, intro.getSlides().size());
        View first = intro.getSlides().get(0).getView();
        assertEquals(intro.getString(R.string.app_intro_navigation), text(first, R.id.title));
        intro.onDonePressed(intro.getSlides().get(12));
        assertTrue(intro.isFinishing());
        // The tour's result goes back to main, which answers with the get-started toast.
        returnTo(main, tour.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertEquals(main.getString(R.string.tooltip_desc_get_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j2_upgradeToursByStoredVersionAndHelpReopensTheTour() {
        // The slide list depends on the stored version: from 50 it is one info slide plus the
        // rating slide, from 70 three info slides plus the rating slide.
        assertEquals(Arrays.asList(AppIntroFragment.class, IntroRatingFragment.class), slidesAfterUpgradeFrom(50));
        assertEquals(Arrays.asList(AppIntroFragment.class, AppIntroFragment.class, AppIntroFragment.class,
                IntroRatingFragment.class), slidesAfterUpgradeFrom(70));
        prefs().edit().putInt("APP_VERSION", 80).commit();
        MainActivity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the stored version is 80, main starts no tour at all.
        assertNull(shadowOf(current).getNextStartedActivityForResult());

        // the rating slide opens the store page; skip ends the tour
        prefs().edit().putInt("APP_VERSION", 50).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppIntroActivity intro = open(shadowOf(main).getNextStartedActivityForResult().intent, AppIntroActivity.class);
        // Index 1 is the IntroRatingFragment in the version-50 list, so clicking its view starts
        // the STORE link.
        intro.getSlides().get(1).getView().performClick();
        assertEquals(STORE, shadowOf(intro).getNextStartedActivity().getDataString());
        // Skipping still ends with RESULT_OK, and the stored version stays at 80.
        intro.onSkipPressed(intro.getSlides().get(1));
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(80, prefs().getInt("APP_VERSION", 0));
    }

    @Test
    @Config(shadows = CameraWithSensor.class)
    public void j7_colourScanPicksTheTouchedColourAndFiltersTheCloset() {
        // Of the three items, only this pure blue one must remain in the grid once the filter is
        // applied at 90 %.
        int blue = addItem(categoryId("T-Shirts"), Color.BLUE);
        addItem(categoryId("Jeans"), BLUISH);
        addItem(categoryId("T-Shirts"), Color.RED);
        MainActivity main = startMain();
        // Permission and camera feature are set on the shadows before the scan is requested from
        // the nav drawer.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        tapNav(main, R.id.nav_scan_color);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        ColorScanActivity scan = open(request.intent, ColorScanActivity.class);
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.camera_preview)).getChildAt(0);
        // Every callback registered on the fake holder is told that the surface exists; this
        // starts the camera preview and so sets CameraWithSensor.last.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(CameraWithSensor.last.isPreviewing());
        waitFor(() -> "0".equals(text(scan.getWindow().getDecorView(), R.id.color_filter_label))); // black, nothing matches

        // the sensor sees red above blue; the preview is turned a quarter, so blue shows on the left
        CameraWithSensor.scene = scene(Color.RED, Color.BLUE);
        // A quarter of the width in and half the height down lands in the left half of the
        // preview.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, preview.getHeight() / 2f, 0));
        int swatch = ((ColorDrawable) scan.findViewById(R.id.color_preview).getBackground()).getColor();
        // The scene reaches the screen as JPEG bytes, so the swatch is compared with a small
        // tolerance instead of for equality.
        assertTrue(ColorDistance.colorDistance(swatch, Color.BLUE) < 3);
        // Both blue items count at this threshold and the red one does not.
        waitFor(() -> "2".equals(text(scan.getWindow().getDecorView(), R.id.color_filter_label))); // at 70 %
        assertEquals(View.VISIBLE, scan.findViewById(R.id.fab_apply_color_filter).getVisibility());
        // The preview must still be running after the capture, so further taps can scan again.
        assertTrue(CameraWithSensor.last.isPreviewing());

        SeekBar match = (SeekBar) scan.findViewById(R.id.match_percent_selector);
        // setProgress does not end a touch, so the stop-tracking callback is called directly; the
        // label and the count are checked only after it.
        match.setProgress(90);
        shadowOf(match).getOnSeekBarChangeListener().onStopTrackingTouch(match);
        assertEquals("90% match", text(scan.getWindow().getDecorView(), R.id.match_percent_label));
        // At 90 % only the pure blue item is left.
        waitFor(() -> "1".equals(text(scan.getWindow().getDecorView(), R.id.color_filter_label)));

        // Applying finishes the scan with a result, which main turns into a "Results" title and a
        // grid holding only the blue item.
        scan.findViewById(R.id.fab_apply_color_filter).performClick();
        assertTrue(scan.isFinishing());
        returnTo(main, request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("Results", main.getTitle().toString());
        assertEquals(Collections.singletonList(blue), closetIds(main));
    }

    @Test
    @Config(shadows = CameraWithSensor.class)
    public void j7_colourScanReadsTheEdgeAndKeepsItsCountWhenRecreated() {
        // A single black item, so the black swatch shown before any touch counts 1.
        addItem(categoryId("T-Shirts"), Color.BLACK);
        MainActivity main = startMain();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        tapNav(main, R.id.nav_scan_color);
        // Built through an ActivityController rather than open so that the same scan screen can be
        // recreated later.
        ActivityController<ColorScanActivity> scan = Robolectric.buildActivity(ColorScanActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        waitFor(() -> "1".equals(text(scan.get().getWindow().getDecorView(), R.id.color_filter_label))); // black

        // a tap on the preview's left edge reads the bottom row of the sensor picture
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.get().findViewById(R.id.camera_preview)).getChildAt(0);
        CameraWithSensor.scene = scene(Color.RED, Color.BLUE);
        // Same scene as before, touched at x = 0; the swatch must again come out blue.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, preview.getHeight() / 2f, 0));
        int swatch = ((ColorDrawable) scan.get().findViewById(R.id.color_preview).getBackground()).getColor();
        assertTrue(ColorDistance.colorDistance(swatch, Color.BLUE) < 3);
        // Blue does not match the black item, so the count falls from 1 to 0.
        waitFor(() -> "0".equals(text(scan.get().getWindow().getDecorView(), R.id.color_filter_label)));

        scan.recreate(); // a configuration change: the new screen counts black again over the kept loader's rows
        // The check reads through scan.get() because recreate replaces the activity instance.
        waitFor(() -> "1".equals(text(scan.get().getWindow().getDecorView(), R.id.color_filter_label)));
    }

    @Test
    public void j35_helpShowsTheFaqAndDraftsFeedback() {
        MainActivity main = startMain();
        tapNav(main, R.id.nav_help);
        HelpActivity help = open(shadowOf(main).getNextStartedActivity(), HelpActivity.class);
        WebView faq = (WebView) help.findViewById(R.id.help_web_view);
        // The FAQ page loads with JavaScript on; the shadow WebView loads nothing, so
        // onPageFinished is called by hand and the loading panel must then turn invisible.
        assertEquals("https://faq-site.example/faq/", shadowOf(faq).getLastLoadedUrl());
        assertTrue(faq.getSettings().getJavaScriptEnabled());
        shadowOf(faq).getWebViewClient().onPageFinished(faq, "https://faq-site.example/faq/");
        assertEquals(View.INVISIBLE, help.findViewById(R.id.loadingPanel).getVisibility());

        // The floating button drafts a mail through ACTION_SENDTO with a fixed subject and a body
        // that starts with a fixed prompt.
        help.findViewById(R.id.fab).performClick();
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@example.com", mail.getDataString());
        assertEquals("Report Bug | Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Write the details here..."));

        // The help menu's intro item starts the tour again.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_intro));
        assertEquals(AppIntroActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j36_rateFromNavFallsBackToTheWebStore() {
        MainActivity main = startMain();
        // With checkActivities on, only intents that something resolves can start; the browser
        // added next handles https only, so the market link fails and the https store page is
        // expected instead.
        shadowOf(app()).checkActivities(true);
        installBrowser();
        tapNav(main, R.id.nav_rate);
        assertEquals(WEB_STORE, shadowOf(main).getNextStartedActivity().getDataString());
        // The nav rate action leaves the same -1 that the prompt's Rate Now and No Thanks buttons
        // store.
        assertEquals(-1, prefs().getInt("APP_REVIEW_REQUEST", 0));
    }

    @Test
    public void j36_ratePromptAfterAnItemAddAndItsButtons() {
        // 49 items now, so the item added in the editor is the 50th.
        for (int i = 0; i < 49; i++) addItem(categoryId("Jeans"), Color.GRAY);
        // Moves the install time back 4 * 24 * 3600 * 1000 = 345,600,000 ms, which is four days;
        // the long literal keeps the product out of int overflow.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        MainActivity main = startMain();

        // With these 50 items and this install age, returning to main shows the rate prompt.
        addInEditor(main); // the 50th item: "Rate Now"
        assertEquals(main.getString(R.string.rate_prompt_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Positive is Rate Now: it stores -1 and starts the STORE link.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, prefs().getInt("APP_REVIEW_REQUEST", 0));
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());

        prefs().edit().putInt("APP_REVIEW_REQUEST", 0).commit(); // "Later" defers by ten adds
        addInEditor(main);
        press(AlertDialog.BUTTON_NEUTRAL);
        // Later stores 10, and the next add counts it down to 9 without showing a dialog, so only
        // two dialogs have appeared so far.
        assertEquals(10, prefs().getInt("APP_REVIEW_REQUEST", 0));
        addInEditor(main);
        assertEquals(9, prefs().getInt("APP_REVIEW_REQUEST", 0));
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        prefs().edit().putInt("APP_REVIEW_REQUEST", 0).commit(); // "No, Thanks" drafts feedback instead
        addInEditor(main);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-1, prefs().getInt("APP_REVIEW_REQUEST", 0));
        // No Thanks stores -1 and starts a SENDTO mail draft.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app()).getNextStartedActivity().getAction());

        prefs().edit().putInt("APP_REVIEW_REQUEST", 0).commit(); // backing out of the prompt defers it like "Later"
        addInEditor(main);
        ShadowDialog.getLatestDialog().cancel();
        // The cancel is handled only once the main looper runs, and after that 10 is stored.
        ShadowLooper.idleMainLooper();
        assertEquals(10, prefs().getInt("APP_REVIEW_REQUEST", 0));
    }

    @Test
    public void j37_generalSettingsShowPremiumAndVersionAndLockWhenNotAllowed() throws Exception {
        MainActivity main = startMain();
        tapNav(main, R.id.nav_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        PreferenceFragment general = openGeneralSettings(settingsIntent);
        // With access allowed, the premium entry shows the premium title, has no click listener,
        // and the version summary reads 1.0.
        assertEquals("App is Premium!", general.findPreference("premium_upgrade").getTitle().toString());
        assertEquals("1.0", general.findPreference("app_version").getSummary().toString());
        assertNull(general.findPreference("premium_upgrade").getOnPreferenceClickListener());

        // allowed is a private static field, so it is set by reflection with a null target; the
        // finally block puts it back to true so the tests that follow see it as before.
        java.lang.reflect.Field allowed = AccessGuard.class.getDeclaredField("allowed");
        allowed.setAccessible(true);
        allowed.setBoolean(null, false);
        try {
            general = openGeneralSettings(settingsIntent);
            Preference premium = general.findPreference("premium_upgrade");
            assertEquals("Upgrade to Premium!", premium.getTitle().toString());
            // Without access the premium entry's click returns false and starts LockActivity.
            assertFalse(premium.getOnPreferenceClickListener().onPreferenceClick(premium));
            Intent lockIntent = shadowOf(general.getActivity()).getNextStartedActivity();
            assertEquals(LockActivity.class.getName(), lockIntent.getComponent().getClassName());
            LockActivity lock = open(lockIntent, LockActivity.class);
            // The first child of the lock screen's content root holds the message, and its second
            // child is a control that closes the screen when clicked.
            ViewGroup screen = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("This feature needs Premium.", ((TextView) screen.getChildAt(0)).getText().toString());
            screen.getChildAt(1).performClick();
            assertTrue(lock.isFinishing());
        } finally {
            allowed.setBoolean(null, true);
        }
    }

    @Test
    public void j38_colourPickerReturnsTheColourPickedOnHueStripAndSquare() {
        // The initial-color extra must be shown as the previous colour and stay there after new
        // picks.
        Intent start = new Intent(app(), ColorPickerActivity.class).putExtra("initial-color", Color.GREEN);
        ColorPickerActivity picker = open(start, ColorPickerActivity.class);
        View hue = picker.findViewById(R.id.hue_selector);
        View square = picker.findViewById(R.id.saturation_value_selector);
        assertEquals(Color.GREEN, ((ColorDrawable) picker.findViewById(R.id.previous_color).getBackground()).getColor());

        touchPixel((ImageView) hue, 20, 66); // row 66 of 200: hue 360 - 66 * 1.8 = 241
        // x 199 and y 0 is the square's top-right pixel, which gives full saturation and value.
        touchPixel((ImageView) square, 199, 0); // top right: the pure hue
        int picked = ((ColorDrawable) picker.findViewById(R.id.new_color).getBackground()).getColor();
        float[] hsv = new float[3];
        Color.colorToHSV(picked, hsv);
        // The 2-degree tolerance covers rounding between the strip's pixel steps and the HSV
        // conversion.
        assertEquals(241f, hsv[0], 2f);
        assertTrue(hsv[1] > 0.95f && hsv[2] > 0.95f);
        assertEquals(Color.GREEN, ((ColorDrawable) picker.findViewById(R.id.previous_color).getBackground()).getColor());

        // Apply finishes the picker and returns the new colour as item_color.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertTrue(picker.isFinishing());
        assertEquals(picked, shadowOf(picker).getResultIntent().getIntExtra("item_color", 0));
    }

    // ---- the camera's hardware part and steps private to these jobs ----

    /** Robolectric's camera, with a sensor: the picture it takes is the scene the test puts before it. */
    @Implements(Camera.class)
    public static class CameraWithSensor extends ShadowCamera {
        /**
         * Bitmap every takePicture call returns; the test sets it before it touches the preview,
         * and it is static because Robolectric creates the shadow instances itself.
         */
        static Bitmap scene;
        /**
         * Shadow of the camera whose preview started most recently, set in startPreview.
         */
        static CameraWithSensor last;
        /**
         * The real Camera this shadow stands behind, handed to the JPEG callback.
         */
        @RealObject Camera camera;

        @Implementation
        protected void startPreview() {
            // Calling super keeps ShadowCamera's previewing state, which isPreviewing reads.
            super.startPreview();
            last = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, synchronously, with scene compressed at quality
            // 100; the shutter and raw callbacks are ignored, and scene must be set before any
            // picture is taken.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** A landscape sensor picture: top half one colour, bottom half another. */
    private static Bitmap scene(int top, int bottom) {
        // 640 by 480 pixels: eraseColor fills the whole picture with the top colour, then rows 240
        // to 479 are overwritten with the bottom colour.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(top);
        for (int y = 240; y < 480; y++) for (int x = 0; x < 640; x++) b.setPixel(x, y, bottom);
        return b;
    }

    /**
     * Stores the given version, starts main, checks the tour carries that version, then lists the
     * tour's slide classes in order.
     */
    private static List<Class<?>> slidesAfterUpgradeFrom(int version) {
        prefs().edit().putInt("APP_VERSION", version).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tour = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(version, tour.getIntExtra("initial_version", -1));
        AppIntroActivity intro = open(tour, AppIntroActivity.class);
        List<Class<?>> kinds = new ArrayList<>();
        for (Fragment slide : intro.getSlides()) kinds.add(slide.getClass());
        return kinds;
    }

    /** Settings as nav_settings opens it, then its "General" header. */
    private static PreferenceFragment openGeneralSettings(Intent settingsIntent) {
        // Checks that header 0 is "General" and opens it; idling the main looper lets the fragment
        // transaction finish before fragment 0 is read and cast.
        SettingsActivity settings = open(settingsIntent, SettingsActivity.class);
        ListView headers = settings.getListView();
        assertEquals("General", ((PreferenceActivity.Header) headers.getAdapter().getItem(0)).title.toString());
        headers.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        return (GeneralPreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** A browser that opens web links; no store app is installed. */
    private static void installBrowser() {
        // Registers an activity that handles https VIEW intents only; no market-scheme intent
        // resolves to it.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The user adds a clothing item in the item editor while the main screen waits behind it. */
    private static void addInEditor(MainActivity main) {
        // main is paused and stopped as if the editor covered it, then restarted, started and
        // resumed once the editor finishes; the final idle lets work main posts on return, such as
        // the rate dialog, run.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        Intent edit = new Intent(main, AddEditItemActivity.class).putExtra("action", "ADD")
                .putExtra("image_location", saveImage(Color.RED));
        AddEditItemActivity editor = open(edit, AddEditItemActivity.class);
        // Saving needs the loaded picture, so the test waits until the editor's bitmap is set.
        waitFor(() -> editor.bitmap != null);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Saving asks for a category through an activity started for result; the test answers with
        // the T-Shirts id, after which the editor finishes.
        ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("category_id", categoryId("T-Shirts")));
        waitFor(editor::isFinishing);
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        ShadowLooper.idleMainLooper();
    }

    /** Touches the view where it draws this pixel of its picture. */
    private static void touchPixel(ImageView view, int x, int y) {
        // Adding 0.5 aims at the pixel's centre, and the image matrix maps picture coordinates to
        // the view's coordinates, so the touch lands on that pixel whatever the scaling.
        float[] at = {x + 0.5f, y + 0.5f};
        view.getImageMatrix().mapPoints(at);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
    }

    private static List<Integer> closetIds(MainActivity main) {
        // Waits for an adapter, then lays out the grid so that findViewHolderForAdapterPosition
        // finds a holder for each position; positions that were never laid out give no holder.
        RecyclerView grid = contentList(main);
        waitFor(() -> grid.getAdapter() != null);
        layOut(grid);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            ClosetItem item = ((ClosetItemAdapter.ItemViewHolder) grid.findViewHolderForAdapterPosition(i)).getItem();
            ids.add(item.id);
        }
        return ids;
    }
}
