/*
 * Hosts `CategorySelectFragment` and returns the user's category choice to the caller, with
 * behaviour set by the `action` intent extra. In `multi_select` mode the fragment allows several
 * picks, and the Done menu item returns their ids as an int array. In `search_select` mode a pick
 * returns the category and its parent. In any other mode a pick returns the category; unless the
 * mode is `select`, it also first reassigns the items in `item_ids` to that category and posts a
 * sticky `ItemCategoryModifiedEvent`.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CategorySelectFragment;
import com.aldevel.app.yourcloset.event.ItemCategoryModifiedEvent;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;

import java.util.List;

public class EditItemCategoryActivity extends android.support.v7.app.AppCompatActivity implements CategorySelectFragment.OnCategoryFilterListener {

    int[] itemIds;
    CategorySelectFragment categoryFragment;
    String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // `item_ids` is only used when a pick reassigns items, i.e. when `action` is none of
        // `search_select`, `multi_select` or `select`.
        itemIds = getIntent().getIntArrayExtra("item_ids");
        action = getIntent().getStringExtra("action");


        ClosetFilter filter = new ClosetFilter();
        boolean multiSelect = "multi_select".equals(action);
        categoryFragment = CategorySelectFragment.newInstance(filter, multiSelect);

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // Clears any fragments left on the back stack so only the fresh selection fragment is
        // shown.
        if (fm.getBackStackEntryCount() > 0) {
            // Remove all the existing fragments from the stack
            fm.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Display the category selection fragment
        fm.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, categoryFragment).commit();

        if("multi_select".equals(action)) {
            Toast.makeText(this, "Select categories for creating outfits", Toast.LENGTH_LONG).show();
            setTitle("Select Categories");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_item_category, menu);
        // `multi_select` shows Done and hides the edit-list entry; every other mode shows the
        // reverse.
        menu.findItem(R.id.action_edit_category_list).setVisible(!("multi_select".equals(action)));
        menu.findItem(R.id.action_done_category_select).setVisible("multi_select".equals(action));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if(id == R.id.action_edit_category_list) {
            Intent categoryIntent = new Intent(this, EditCategoryActivity.class);
            startActivity(categoryIntent);
            return true;
        }

        if (id == R.id.action_done_category_select && categoryFragment != null) {
            Intent returnIntent = new Intent();

            // The fragment's selected ids are unboxed into an int[] so they can travel as a single
            // intent extra, `category_id_list`.
            List<Integer> selectedIds = categoryFragment.selectedIds;
            int[] returnList = new int[selectedIds.size()];
            for(int i = 0; i < selectedIds.size(); i++) {
                returnList[i] = selectedIds.get(i);
            }

            returnIntent.putExtra("category_id_list", returnList);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return false;
        }

        return false;
    }

    // Receives the category filter value when the user selects a category
    @Override
    public void onCategoryFilterChanged(ClosetFilter filter) {
        // Called by the fragment on each category pick; the filter's `category` carries the chosen
        // id, name and parent.
        Category categoryFilter = filter.category;

        if("search_select".equals(action)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("category", categoryFilter.name);
            returnIntent.putExtra("category_id", categoryFilter.category_id);
            // Only this mode returns the parent's name and id as well, so `parentCategory` must be
            // set on the chosen category.
            returnIntent.putExtra("parent_category", categoryFilter.parentCategory.name);
            returnIntent.putExtra("parent_category_id", categoryFilter.parentCategory.category_id);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            // A category id of -1 or multi select mode does nothing here
            if (categoryFilter.category_id == -1 || "multi_select".equals(action)) {
                return;
            }

            if (!"select".equals(action)) {
                ClosetItem.updateItemCategory(getContentResolver(), categoryFilter.category_id, itemIds);
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ItemCategoryModifiedEvent());
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("category", categoryFilter.name);
            returnIntent.putExtra("category_id", categoryFilter.category_id);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }
}
