/*
 * Acts as an item picker. The user narrows the closet by category or color, then taps an item,
 * whose id is returned as "item_id" with RESULT_OK. The filter field holds the current
 * ClosetFilter: it starts cleared, is replaced when the category screen reports a new one, and is
 * passed into the closet list. Every screen change goes through showFragment, which keeps a single
 * fragment in content_frame.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CategorySelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment;
import com.aldevel.app.yourcloset.activity.fragment.ColorSelectFragment;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;

public class ClosetActivity extends AppCompatActivity implements CategorySelectFragment.OnCategoryFilterListener,
        ClosetFragment.OnListFragmentInteractionListener, ColorSelectFragment.OnColorFilterListener {

    /**
     * Current filter. Its color is mirrored in colorPreview whenever the filter is replaced or
     * cleared.
     */
    ClosetFilter filter;
    /**
     * Toolbar swatch showing the filter's color.
     */
    ImageView colorPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closet);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        colorPreview = (ImageView) toolbar.findViewById(R.id.color_filter_toolbar_preview);

        filter = new ClosetFilter();
        filter.clear();

        // The screen opens on category choice rather than on the item list.
        showFragment(CategorySelectFragment.newInstance(filter, false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_closet, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled. Only unknown ids reset it to false.
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_filter_category) {
            setTitle(getString(R.string.title_activity_category));
            showFragment(CategorySelectFragment.newInstance(filter, false));
        } else if (id == R.id.action_filter_color) {
            setTitle(getString(R.string.title_activity_color));
            // The color screen is created with 0, not with the current filter.
            showFragment(ColorSelectFragment.newInstance(0));
        } else if (id == R.id.action_remove_filter) {
            // Clearing resets the filter in place, then the swatch takes the cleared color and the
            // list is rebuilt from the cleared filter.
            filter.clear();
            setTitle(getString(R.string.title_activity_all_items));
            colorPreview.setBackgroundColor(filter.color);
            showFragment(ClosetFragment.Companion.newInstance(0, filter));
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final void onListFragmentInteraction(ClosetItem item) {
        Intent result = new Intent();
        // Only the id leaves this screen. The calendar day screen reads it back under "item_id".
        result.putExtra("item_id", item.id);

        setResult(RESULT_OK, result);
        finish();
    }

    private void showFragment(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping the whole back stack and then replacing without adding to it means Back leaves
        // the activity instead of stepping through earlier filter screens.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public final void onCategoryFilterChanged(ClosetFilter filter) {
        // A null filter leaves the screen unchanged.
        if (filter != null) {
            // The reported filter replaces the field, so the remove-filter action later clears
            // this one.
            this.filter = filter;
            setTitle(filter.category.toString());
            colorPreview.setBackgroundColor(filter.color);

            showFragment(ClosetFragment.Companion.newInstance(0, filter));
        }
    }
}
