/*
 * Lets the user pick an outfit category, optionally applying it straight to a set of outfits. An
 * OutfitCategorySelectFragment reports picks to onCategorySelected. In the 'SELECT_UPDATE' action,
 * that method writes the category to every given outfit and announces the change on the event bus.
 * It returns the chosen id to the caller, and the menu also opens the category editor.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.OutfitCategorySelectFragment;
import com.aldevel.app.yourcloset.model.OutfitCategory;
import com.aldevel.app.yourcloset.model.OutfitItem;
import com.aldevel.app.yourcloset.event.OutfitCategoryModifiedEvent;

public class OutfitCategoryActivity extends android.support.v7.app.AppCompatActivity implements OutfitCategorySelectFragment.OnCategorySelectedListener {

    private FirebaseAnalytics analytics;

    /**
     * Ids of the outfits to recategorize, read from the 'outfit_id' extra.
     */
    int[] outfitIds;
    /**
     * onCreate overwrites this default with the 'action' extra, so a launch without that extra
     * leaves null here and the update branch is skipped.
     */
    String action = "SELECT_UPDATE";

    @Override
    public void onCategorySelected(OutfitCategory category, OutfitCategory parentCategory) {
        // Ignores the id -1 and categories whose parentId is 0; the activity stays open and waits
        // for another pick.
        if(category.id == -1 || category.parentId == 0){
            return;
        }

        // The constant is on the left, so a null action compares false instead of throwing.
        if("SELECT_UPDATE".equals(this.action)){
            OutfitItem.updateOutfitCategory(getContentResolver(), outfitIds, category.id);
            // Posted sticky, so a subscriber that registers later still receives the change.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new OutfitCategoryModifiedEvent());
        }

        Intent intent = new Intent();

        intent.putExtra("outfit_category_id", category.id);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outfit_category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        this.outfitIds = intent.getIntArrayExtra("outfit_id");
        this.action = intent.getStringExtra("action");


        OutfitCategorySelectFragment fragment = OutfitCategorySelectFragment.newInstance(0);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_outfit_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if(id == R.id.action_edit_outfit_category){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "edit_outfit_category");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_outfit_activity");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            startActivity(new Intent(this, EditOutfitCategoryActivity.class));
        } else {
            return false;
        }

        return true;
    }

}
