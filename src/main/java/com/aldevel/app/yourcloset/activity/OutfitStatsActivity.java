/*
 * Shows one of the outfit statistics lists, chosen by an integer mode in the launching intent.
 * onCreate titles the screen for that mode and places an OutfitStatsFragment for it in the content
 * frame. A tapped outfit opens in ViewOutfitPagerActivity with the mode passed along.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.OutfitStatsFragment;
import com.aldevel.app.yourcloset.model.Outfit;

public class OutfitStatsActivity extends android.support.v7.app.AppCompatActivity implements OutfitStatsFragment.OnOutfitSelectedListener {

    /**
     * Read from 'outfit_stats_mode' with default 0, and passed unchanged to the fragment and to
     * every outfit opened from it.
     */
    int statsMode;

    @Override
    public void onOutfitSelected(Outfit outfit) {

        Intent intent = new Intent(this, ViewOutfitPagerActivity.class);
        intent.putExtra("outfit_id", outfit.id);
        intent.putExtra("stats_mode", statsMode);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the item stats layout, which supplies the content_frame the fragment is placed
        // in.
        setContentView(R.layout.activity_item_stats);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        Intent intent = this.getIntent();
        statsMode = intent.getIntExtra("outfit_stats_mode", 0);

        String title = getString(R.string.activity_title_outfit_stats);

        // Modes 0, 1 and 2 have their own titles; any other mode keeps the generic outfit stats
        // title.
        switch (statsMode) {
            case 0:
                title = getString(R.string.activity_title_never_worn_outfits);
                break;
            case 1:
                title = getString(R.string.activity_title_most_worn_outfits);
                break;
            case 2:
                title = getString(R.string.activity_title_least_worn_outfits);
                break;
        }


        setTitle(title);

        OutfitStatsFragment fragment = OutfitStatsFragment.newInstance(statsMode);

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

        // As with the up button, every other item is reported as handled.
        return true;
    }
}
