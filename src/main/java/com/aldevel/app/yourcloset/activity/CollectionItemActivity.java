/*
 * Shows the items of one collection, chosen by the "collection_id" extra, in a list fragment, and
 * lets the user open, add and remove them. A tap goes through onCollectionItemSelected: outside
 * select mode it opens the item's detail, and inside it marks or unmarks the item in
 * selectedItems. Select mode is switched only by toggleSelectMode, which keeps the fragment's
 * multi-select flag and the set in step. Items arrive from two pickers started for a result,
 * request code 1 for a whole outfit and 2 for one closet item, and onActivityResult writes only
 * those not already in the collection. Removal deletes the marked set after a confirmation dialog.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CollectionItemListFragment;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.CollectionItem;
import com.aldevel.app.yourcloset.model.OutfitItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionItemActivity extends android.support.v7.app.AppCompatActivity
    implements CollectionItemListFragment.OnCollectionItemSelectedListener {
    /**
     * Collection whose items are shown and changed; it is -1 when the starting intent has no
     * "collection_id" extra.
     */
    int collectionId;
    String collectionName;
    boolean selectMode = false;
    /**
     * Items marked while in select mode. onCollectionItemSelected and toggleSelectMode fill and
     * empty it, and the trash action reads it as the set to delete.
     */
    Set<CollectionItem> selectedItems = new HashSet<>();

    /**
     * In select mode a tap flips the item's own selected flag and mirrors the change in
     * selectedItems, so the set holds exactly what is shown as selected. Outside select mode the
     * tap opens the item's detail screen with this activity as context.
     */
    @Override
    public final void onCollectionItemSelected(CollectionItem item) {
        if (selectMode) {
            if (item.isSelected()) {
                item.unSelectItem();
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                }
            }
            else {
                item.selectItem();
                selectedItems.add(item);
            }
        }
        else {
            item.openDetail(this);
        }
    }

    /**
     * Leaving select mode first clears the flag on every marked item and empties the set, so the
     * next time select mode is entered nothing is selected. The menu is then rebuilt for the new
     * mode.
     */
    public final void toggleSelectMode() {
        // This is the fragment that onCreate placed in content_frame.
        CollectionItemListFragment listFragment = (CollectionItemListFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (selectMode) {
            for (CollectionItem item: selectedItems) {
                item.unSelectItem();
            }
            selectedItems.clear();
            listFragment.setMultiSelect(false);
        }
        else {
            listFragment.setMultiSelect(true);
        }
        selectMode = !selectMode;
        invalidateOptionsMenu();
    }

    /**
     * Handles both pickers started from the menu. Any other request code, or a result that is not
     * OK, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outfit picker returns an outfit id. Every item of that outfit is checked, and only
        // ids not already present as an itemId in this collection are kept. Example: outfit items
        // 3, 5 and 8, with item 5 already in the collection, leaves ids 3 and 8.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int outfitId = data.getIntExtra("outfit_id", -1);
            List<OutfitItem> items = OutfitItem.getOutfitItemsByOutfitId(getContentResolver(), outfitId);
            List<Integer> nonExistingItemIds = new ArrayList<>();
            List<CollectionItem> existingItems = CollectionItem.getItemsForCollection(getContentResolver(), collectionId);
            // OutfitItem is walked through its ClosetItem type, which supplies the id compared
            // here.
            for (ClosetItem item: items) {
                boolean itemExists = false;
                for (CollectionItem collectionItem: existingItems) {
                    if (collectionItem.itemId == item.id) {
                        itemExists = true;
                        break;
                    }
                }
                if (!itemExists)  nonExistingItemIds.add(item.id);
            }
            // When every outfit item is already present, the user is told and nothing is written.
            if (nonExistingItemIds.size() == 0) {
                Toast.makeText(this, R.string.toast_message_packing_outfit_items_already_exist, Toast.LENGTH_LONG).show();
                return;
            }
            // Copies the boxed list into the int array that addItemsToCollection takes.
            int itemIds[] = new int[nonExistingItemIds.size()];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = nonExistingItemIds.get(i);
            }
            if (outfitId != -1) {
                CollectionItem.addItemsToCollection(getContentResolver(), itemIds, collectionId);
            }
        }
        // The single-item picker's choice is refused with a toast when it is already in the
        // collection. A missing "item_id" extra gives -1, which adds nothing.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            int itemId = data.getIntExtra("item_id", -1);
            List<CollectionItem> existingItems = CollectionItem.getItemsForCollection(getContentResolver(), collectionId);
            for (CollectionItem collectionItem: existingItems) {
                if (collectionItem.itemId == itemId) {
                    Toast.makeText(this, R.string.toast_packing_item_already_exist, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (itemId != -1) {
                CollectionItem.addItemsToCollection(getContentResolver(), new int[]{itemId}, collectionId);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection_item);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        collectionId = intent.getIntExtra("collection_id", -1);
        collectionName = intent.getStringExtra("collection_name");

        setTitle(collectionName);

        CollectionItemListFragment collectionFragment = CollectionItemListFragment.newInstance(collectionId);
        android.support.v4.app.FragmentManager mgr = getSupportFragmentManager();
        // Pops every back stack entry, including the oldest, so the new list fragment replaces
        // content_frame cleanly instead of stacking over fragments that were restored.
        if (mgr.getBackStackEntryCount() > 0) {
            mgr.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mgr.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, collectionFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_collection_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_select) {
            toggleSelectMode();
            return true;
        }

        // onActivityResult reads request code 1 as an outfit choice and code 2 below as a single
        // item.
        if (id == R.id.action_add_outfit_packing) {
            Intent intent = new Intent(this, OutfitsPullActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }

        if (id == R.id.action_add_item_packing) {
            Intent intent = new Intent(this, ClosetActivity.class);
            startActivityForResult(intent, 2);
            return true;
        }

        // Trash works in steps. The first press enters select mode and asks the user to pick
        // items. A press with items marked asks for confirmation. A press with none marked only
        // shows a toast.
        if (id == R.id.action_trash) {
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_message_packing_select_item_to_remove, Toast.LENGTH_LONG).show();
            }
            else if (selectedItems != null && selectedItems.size() != 0) {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_packing_remove_items)
                        .setMessage(getString(R.string.dialog_message_packing_item_will_be_removed, selectedItems.size()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes a copy of the set. When the returned row count differs
                                // from the number of marked items, a generic error toast replaces
                                // the removed-count message.
                                int itemsDeleted = CollectionItem.deleteCollectionItems(getContentResolver(), new ArrayList<>(selectedItems));
                                if (itemsDeleted != selectedItems.size()) {
                                    Toast.makeText(getBaseContext(), getString(R.string.toast_message_unknown_error), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(getBaseContext(), getString(R.string.toast_message_packing_items_removed, selectedItems.size()), Toast.LENGTH_SHORT).show();
                                }
                                // Must follow the size reads above, because leaving select mode
                                // empties selectedItems.
                                toggleSelectMode();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setCancelable(true).show();
            }
            else {
                Toast.makeText(this, R.string.toast_message_packing_no_item_selected, Toast.LENGTH_LONG).show();
            }

            return true;
        }

        return false;
    }
}
