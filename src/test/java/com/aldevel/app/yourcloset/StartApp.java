/*
 * Runs the app inside Robolectric from its launch screen. It first stores the URLs of two local
 * servers in the default preferences, then builds the main screen from the intent the launch
 * screen started. It prints the action bar title and the text of every visible view, then renders
 * the window into a PNG.
 */
package com.aldevel.app.yourcloset;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevel.app.yourcloset.activity.LaunchActivity;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.servers.DriveServer;
import com.aldevel.app.yourcloset.servers.ShopStyleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in its host, Robolectric, from LaunchActivity as the
 * launcher would, with the ShopStyle and Drive replacements on loopback, prints what the home
 * screen shows and saves it as target/home.png.
 * Not part of the test suite's run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The URLs are committed before any screen is built, so the app's first requests already
        // go to the local servers.
        PreferenceManager.getDefaultSharedPreferences(AppFixture.app()).edit()
                .putString("shop_api_url", ShopStyleServer.start().apiUrl())
                .putString("drive_root_url", new DriveServer().start(0).rootUrl()).commit();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Building MainActivity from the intent LaunchActivity started keeps its extras; visible()
        // attaches the window so the decor view gets a size to draw at.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launch).getNextStartedActivityForResult().intent).setup().visible().get();
        // Runs the work the screens posted while starting, so what is printed is the loaded state.
        ShadowLooper.idleMainLooper();

        System.out.println("Screen: " + main.getSupportActionBar().getTitle());
        print(main.getWindow().getDecorView());

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the configured screen, 360x640 dp at
        // xhdpi's factor of 2, is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File png = new File(System.getProperty("user.dir"), "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE returns before its children are
     * visited, so nothing under a hidden group is printed, and empty texts are skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
