/*
 * Shows a ColorSelectFragment and hands the filter it reports back to the caller. The fragment is
 * created with -1 and placed in color_select_frame. When it calls onCategoryFilterChanged, the
 * filter goes into the "color_filter" extra of an OK result and the activity closes.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ColorSelectFragment;
import com.aldevel.app.yourcloset.model.ClosetFilter;

public class ColorSelectActivity extends android.support.v7.app.AppCompatActivity implements ColorSelectFragment.OnColorFilterListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_select);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ColorSelectFragment categoryFragment = ColorSelectFragment.newInstance(-1);
        android.support.v4.app.FragmentManager mgr = getSupportFragmentManager();
        mgr.beginTransaction().replace(R.id.color_select_frame, categoryFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as back, which finishes without setting a result, so the caller
        // receives a cancelled result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Passing ClosetFilter to putExtra requires it to be Parcelable or Serializable. The first
     * filter the fragment reports ends the screen.
     */
    @Override
    public final void onCategoryFilterChanged(ClosetFilter filter) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("color_filter", filter);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
