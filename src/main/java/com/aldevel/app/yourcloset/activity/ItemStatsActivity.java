/*
 * Shows one of several item statistics lists, chosen by an integer mode in the launching intent.
 * onCreate picks a title for the mode and places an ItemStatsFragment for the same mode into the
 * content frame. When the fragment reports a tapped item, the activity opens that item in
 * ViewItemPagerActivity and passes the mode along.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ItemStatsFragment;
import com.aldevel.app.yourcloset.model.ClosetItem;

public class ItemStatsActivity extends android.support.v7.app.AppCompatActivity implements ItemStatsFragment.OnItemSelectedListener {

    /**
     * Set once in onCreate from the 'item_stats_mode' extra, default 0, and passed on to both the
     * fragment and every item opened from it.
     */
    int statsMode = 0;

    @Override
    public void onItemSelected(ClosetItem item) {

        Intent intent = new Intent(this, ViewItemPagerActivity.class);
        intent.putExtra("item_id", item.id);
        intent.putExtra("stats_mode", statsMode);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_stats);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = this.getIntent();
        statsMode = intent.getIntExtra("item_stats_mode", 0);

        String title = getString(R.string.activity_title_item_stats);

        // Modes 0, 3, 4, 5 and 6 get their own title; any other value, such as 1 or 2, keeps the
        // generic stats title.
        switch (statsMode) {
            case 0:
                title = getString(R.string.activity_title_never_used_in_outfits);
                break;
            case 3:
                title = getString(R.string.activity_title_best_value_clothes);
                break;
            case 4:
                title = getString(R.string.activity_title_worst_value_clothes);
                break;
            case 5:
                title = getString(R.string.activity_title_most_worn_clothes);
                break;
            case 6:
                title = getString(R.string.activity_title_least_worn_clothes);
                break;
        }

        setTitle(title);

        ItemStatsFragment fragment = ItemStatsFragment.newInstance(statsMode);

        android.support.v4.app.FragmentManager manager = getSupportFragmentManager();

        // Clear back stack before adding new fragment
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack((String) null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        manager.beginTransaction().setReorderingAllowed(true)
                .replace(R.id.content_frame, fragment)
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Every menu item is reported as handled, and the up button goes back first.
        return true;
    }
}
