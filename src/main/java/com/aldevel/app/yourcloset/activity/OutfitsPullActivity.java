/*
 * Lets the user pick one outfit and hands its id back to the caller. It starts on a category
 * picker, shows the outfit list for the chosen category, and finishes with RESULT_OK and the
 * outfit id when an outfit is tapped. The menu can reopen the picker or jump to all outfits. Every
 * fragment swap goes through showFragment, which empties the back stack and replaces
 * content_frame.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.OutfitCategorySelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.OutfitListFragment;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.model.OutfitCategory;

public class OutfitsPullActivity extends AppCompatActivity implements OutfitListFragment.OnOutfitSelectedListener, OutfitCategorySelectFragment.OnCategorySelectedListener {

    /**
     * Set on each swap but not on recreation, so it stays null after the system restores a
     * fragment.
     */
    Fragment currentFragment;
    private FirebaseAnalytics analytics;

    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping inclusively empties the back stack first, and the replace is not added to it, so
        // back leaves the activity instead of returning to an earlier fragment.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onOutfitSelected(Outfit outfit) {
        // The caller reads the chosen outfit from the outfit_id extra; finish delivers the result.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("outfit_id", outfit.id);
        setResult(Activity.RESULT_OK, returnIntent);
        this.finish();
    }

    /**
     * The title prefers the chosen category's name, then its parent's. When both ids are -1 it
     * falls back to the all outfits title.
     */
    @Override
    public void onCategorySelected(OutfitCategory category, OutfitCategory parentCategory) {
        String activityTitle;
        // An id of -1 means no filter at that level; the item filter is always off here.
        currentFragment = OutfitListFragment.newInstance(category.id, parentCategory.id, -1);
        showFragment(currentFragment);

        if (category.id != -1) {
            activityTitle = category.name;
        } else if (parentCategory.id != -1) {
            activityTitle = parentCategory.name;
        } else {
            activityTitle = getString(R.string.activity_title_all_outfits);
        }
        setTitle(activityTitle);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outfits);
        analytics = FirebaseAnalytics.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity keeps the fragment the system restored, list or category picker.
        if (savedInstanceState == null) {
            currentFragment = OutfitCategorySelectFragment.newInstance(7);
            showFragment(currentFragment);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_outfits_pull, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        if (id == R.id.action_outfit_category) {
            currentFragment = OutfitCategorySelectFragment.newInstance(7);
            showFragment(currentFragment);
            setTitle("Outfit Category");
        }

        if (id == R.id.action_show_all_outfits) {
            currentFragment = OutfitListFragment.newInstance(-1, -1, -1);
            showFragment(currentFragment);
            setTitle(getString(R.string.activity_title_all_outfits));
        }


        // Returns false even after handling the picker or show-all item, so the item may still be
        // offered to the fragments.
        return false;
    }
}
