/*
 * Shows outfits in an OutfitListFragment, filtered by the category pair or item id that arrive as
 * intent extras. A tapped outfit either opens in ViewOutfitPagerActivity or, in select mode, is
 * toggled into selectedOutfits. Select mode is shared state: toggleSelectMode flips it, keeps the
 * fragment's multi-select flag in step and clears the selection on the way out. Each toolbar bulk
 * action enters select mode with a hint when it is off and refuses an empty selection. Otherwise
 * it deletes the outfits, sends their ids to the calendar or the category screen, or collects
 * their items for packing.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.OutfitListFragment;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.model.OutfitItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OutfitsActivity extends AppCompatActivity implements OutfitListFragment.OnOutfitSelectedListener {

    /**
     * Read once in onCreate from the launching intent; each int is -1 when its extra is missing.
     * An itemId above 0 means the list shows outfits containing that item, which changes both the
     * title and the extras sent when an outfit is opened.
     */
    int categoryId;
    int parentCategoryId;
    String categoryName;
    int itemId;

    /**
     * While true, taps edit the selection instead of opening outfits; only toggleSelectMode
     * changes it, and it starts false again whenever the activity is recreated.
     */
    boolean selectMode = false;
    /**
     * Holds the outfits whose selected flag this activity set; onOutfitSelected changes flag and
     * membership together, and leaving select mode clears both.
     */
    Set<Outfit> selectedOutfits = new HashSet<>();
    private FirebaseAnalytics analytics;

    /**
     * Deletes the image files of outfits whose database rows are already gone, off the main
     * thread; it returns true whatever happens, and no onPostExecute is defined.
     */
    public final class DeleteOutfitsTask extends AsyncTask<Outfit, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Outfit... params) {
            ImageUtils.deleteOutfitImages(OutfitsActivity.this.getBaseContext(), Arrays.asList(params));
            return true;
        }
    }

    @Override
    public void onOutfitSelected(Outfit outfit) {
        if (selectMode) {
            if (outfit.isSelected()) {
                outfit.unSelectItem();
                if (selectedOutfits.contains(outfit)) {
                    selectedOutfits.remove(outfit);
                }
            } else {
                outfit.selectItem();
                selectedOutfits.add(outfit);
            }
        } else {
            Intent intent = new Intent(this, ViewOutfitPagerActivity.class);
            intent.putExtra("outfit_id", outfit.id);
            // An item-filtered list sends item_id; any other list sends the category pair,
            // including -1 values for the unfiltered list. These keys lack the outfit_ prefix that
            // onCreate reads.
            if (itemId > 0) {
                intent.putExtra("item_id", itemId);
            } else {
                intent.putExtra("category_id", categoryId);
                intent.putExtra("parent_category_id", parentCategoryId);
            }
            this.startActivity(intent);
        }
    }

    /**
     * Expects an OutfitListFragment in content_frame, which onCreate puts there, so it must not
     * run before onCreate. On leaving, every selected outfit is unflagged before the set is
     * emptied, so re-entering select mode starts with nothing marked.
     */
    public void toggleSelectMode() {
        OutfitListFragment fragment = (OutfitListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Leaving select mode
        if (this.selectMode) {
            for (Outfit outfit : selectedOutfits) {
                outfit.unSelectItem();
            }
            selectedOutfits.clear();
            fragment.setMultiSelect(false);
        } else {
            fragment.setMultiSelect(true);
        }
        this.selectMode = !this.selectMode;
        // Forces the options menu to be rebuilt now that the mode has changed.
        this.invalidateOptionsMenu();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outfits);
        analytics = FirebaseAnalytics.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // The title follows this precedence: an item id wins, then a parent category. Example:
        // extras with outfit_category_id 5 but no parent id give parentCategoryId -1, so the all
        // outfits title is shown while the fragment still receives category 5.
        categoryId = i.getIntExtra("outfit_category_id", -1);
        parentCategoryId = i.getIntExtra("outfit_parent_category_id", -1);
        categoryName = i.getStringExtra("outfit_category_name");
        itemId = i.getIntExtra("item_id", -1);

        // Set Activity Title and create OutfitListFragment
        String activityTitle;
        if (itemId != -1) {
            activityTitle = getString(R.string.activity_title_outfits_with_items);
        } else if (parentCategoryId != -1) {
            activityTitle = this.categoryName;
        } else {
            activityTitle = getString(R.string.activity_title_all_outfits);
        }
        setTitle(activityTitle);

        OutfitListFragment fragment = OutfitListFragment.newInstance(this.categoryId, this.parentCategoryId, itemId);

        // Add OutfitListFragment to Content
        FragmentManager fm = getSupportFragmentManager();
        // Runs on every onCreate, even a recreation, so any restored fragment is swapped for a
        // fresh one built from the intent; emptying the back stack first means back leaves the
        // activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_outfits, menu);
        return true;
    }

    /**
     * The four bulk actions share a pattern: outside select mode they enter it and show a hint,
     * with nothing selected they show a toast, and only then do they act. Hint and empty cases
     * report handled as true, and ids not matched here give false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        if (id == R.id.action_select) {
            this.toggleSelectMode();
            return true;
        } else if (id == R.id.action_trash) {
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_outfits_select_to_delete, Toast.LENGTH_LONG).show();
                handled = true;
            } else if (selectedOutfits == null || selectedOutfits.size() == 0) {
                Toast.makeText(this, R.string.toast_outfits_non_selected_delete, Toast.LENGTH_LONG).show();
                handled = true;
            } else {
                // The confirmation message is formatted with the number of selected outfits.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.dialog_title_delete_outfits)
                        .setMessage(getString(R.string.dialog_message_delete_outfits, selectedOutfits.size()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only outfits whose row deletion succeeded are passed to the file
                                // task, so the images of an outfit still in the database are left
                                // in place.
                                ArrayList<Outfit> deletedOutfits = new ArrayList<>();
                                for (Outfit outfit : selectedOutfits) {
                                    boolean result = Outfit.deleteOutfit(OutfitsActivity.this.getContentResolver(), outfit);
                                    if (result) {
                                        deletedOutfits.add(outfit);
                                    }
                                }
                                new DeleteOutfitsTask().execute(deletedOutfits.toArray(new Outfit[deletedOutfits.size()]));

                                // Must run before toggleSelectMode, which empties selectedOutfits.
                                // Example: 3 selected and 2 deleted give the partial-delete toast,
                                // while 3 of 3 give the count toast.
                                if (deletedOutfits.size() != selectedOutfits.size()) {
                                    Toast.makeText(getBaseContext(), R.string.toast_message_outfit_partial_delete, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getBaseContext(), getString(R.string.toast_outfits_deleted, selectedOutfits.size()), Toast.LENGTH_SHORT).show();
                                }
                                // Select mode is left only after a delete; the calendar, category
                                // and packing actions below keep it on while their screen opens.
                                toggleSelectMode();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // NOOP
                            }
                        }).create().show();
                return true;
            }
        } else if (id == R.id.action_add_outfits_calendar) {
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_outfits_select_to_calendar, Toast.LENGTH_LONG).show();
                handled = true;
            } else if (selectedOutfits == null || selectedOutfits.size() == 0) {
                Toast.makeText(this, R.string.toast_outfits_non_selected_add_calendar, Toast.LENGTH_LONG).show();
                handled = true;
            } else {
                // FIREBASE
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_outfit_to_calendar");
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit_list");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // Sends the selection as an int array of outfit ids with content type OUTFIT.
                int[] outfitIds = Outfit.getOutfitIdArray(selectedOutfits);
                Intent intent = new Intent(this.getBaseContext(), CalendarActivity.class);
                intent.putExtra("content_ids", outfitIds);
                intent.putExtra("content_type", "OUTFIT");
                this.startActivity(intent);
                return true;
            }
        } else if (id == R.id.action_change_outfits_category) {
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_outfits_select_change_category, Toast.LENGTH_LONG).show();
                handled = true;
            } else if (selectedOutfits == null || selectedOutfits.size() == 0) {
                Toast.makeText(this, R.string.toast_outfits_non_selected_change_category, Toast.LENGTH_LONG).show();
                handled = true;
            } else {
                // FIREBASE
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "change_outfit_category");
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit_list");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                int[] outfitIds = Outfit.getOutfitIdArray(selectedOutfits);
                Intent intent = new Intent(OutfitsActivity.this, OutfitCategoryActivity.class);
                // OutfitCategoryActivity receives an int array under outfit_id, unlike the single
                // int sent under that key when one outfit is opened.
                intent.putExtra("action", "SELECT_UPDATE");
                intent.putExtra("outfit_id", outfitIds);
                OutfitsActivity.this.startActivity(intent);
                return true;
            }
        } else if (id == R.id.action_add_outfits_items_to_packing) {
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_outfits_select_add_packing, Toast.LENGTH_LONG).show();
                handled = true;
            } else if (selectedOutfits == null || selectedOutfits.size() == 0) {
                Toast.makeText(this, R.string.toast_outfits_none_selected_add_packing, Toast.LENGTH_LONG).show();
                handled = true;
            } else {
                // FIREBASE
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_outfit_to_packing");
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit_list");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // A set merges ids shared by several outfits. Example: outfits whose OutfitItem
                // ids are {4, 7} and {7, 9} yield three ids.
                Set<Integer> itemIds = new HashSet<>();
                for (Outfit outfit : selectedOutfits) {
                    // One content resolver query per selected outfit, made on the main thread.
                    for (OutfitItem i : OutfitItem.getOutfitItemsByOutfitId(getContentResolver(), outfit.id)) {
                        itemIds.add(i.id);
                    }
                }
                // Unboxed into an int array for the intent; set iteration order is unspecified, so
                // the array order is too.
                int[] itemIdsArray = new int[itemIds.size()];
                int index = 0;
                for (Integer i : itemIds) {
                    itemIdsArray[index] = i;
                    index++;
                }

                Intent intent = new Intent(this.getBaseContext(), CollectionActivity.class);
                intent.putExtra("item_ids", itemIdsArray);
                this.startActivity(intent);
                handled = true;
            }
        }
        return handled;
    }


}
