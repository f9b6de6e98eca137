/*
 * Shows a color palette and, when the palette fragment reports a tap through onColorSelected,
 * returns that color string to the caller as the "background_color" extra with RESULT_OK and
 * closes.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ColorPaletteFragment;

public class BackgroundColorActivity extends AppCompatActivity implements ColorPaletteFragment.OnColorSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_color);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ColorPaletteFragment f = ColorPaletteFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        // Only the Up arrow is handled, and it acts like Back. Every other menu item returns false
        // without reaching super.
        if (id == android.R.id.home) {
            onBackPressed();

            result = true;
        }

        return result;
    }

    @Override
    public final void onColorSelected(String color) {
        Intent result = new Intent();
        result.putExtra("background_color", color);

        setResult(RESULT_OK, result);
        finish();
    }
}
