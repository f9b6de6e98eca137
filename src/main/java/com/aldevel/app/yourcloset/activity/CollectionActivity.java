/*
 * Lets the user manage collections and add a set of items to one of them. The items arrive as the
 * "item_ids" extra. The list fragment reports a collection and an action code to
 * onCollectionSelected, which either opens the packing dialog to rename (1) or delete (2), or adds
 * the items directly (3). The dialog reports back through onConfirm, which reads the same "action"
 * and "collection_id" arguments and performs the create, rename or delete.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CollectionListFragment;
import com.aldevel.app.yourcloset.activity.fragment.PackingDialogFragment;
import com.aldevel.app.yourcloset.model.Collection;
import com.aldevel.app.yourcloset.model.CollectionItem;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends AppCompatActivity implements PackingDialogFragment.PackingDialogListener,
        CollectionListFragment.OnCollectionSelectedListener {

    /**
     * Ids to add when a collection is chosen with action 3.
     */
    int[] itemIds;

    @Override
    public final void onConfirm(android.support.v4.app.DialogFragment dialog) {
        // The action comes from the dialog's own arguments. A missing "collection_id" reads as 0,
        // and the create case does not use it.
        Bundle args = dialog.getArguments();
        int action = args.getInt("action");
        int collectionId = args.getInt("collection_id");

        // Action 0 creates and 1 renames, both using the text typed into new_folder_name. 2
        // deletes, and any other value does nothing.
        switch (action) {
            case 0:
                Collection.addCollection(this, ((EditText)dialog.getDialog().findViewById(R.id.new_folder_name)).getText().toString());
                break;
            case 1:
                Collection.updateCollection(this, collectionId, ((EditText)dialog.getDialog().findViewById(R.id.new_folder_name)).getText().toString());
                break;
            case 2:
                // Item links are removed before the collection itself, so none are left pointing
                // at a deleted collection id.
                CollectionItem.deleteCollectionItemsForCollection(getContentResolver(), collectionId);
                Collection.deleteCollection(this, collectionId);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        itemIds = intent.getIntArrayExtra("item_ids");

        CollectionListFragment collectionListFragment = CollectionListFragment.newInstance();
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears any back stack so content_frame holds only the collection list.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, collectionListFragment).commit();
    }

    @Override
    public final void onCollectionSelected(Collection collection, int action) {
        switch (action) {
            // Rename and delete differ only in the action code placed in the dialog arguments,
            // which onConfirm branches on.
            case 1:
                android.support.v4.app.DialogFragment dialogFragment = new PackingDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("action", 1);
                bundle.putString("collection_name", collection.name);
                bundle.putInt("collection_id", collection.id);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(), "AddCollectionDialogFragment");
                break;
            case 2:
                dialogFragment = new PackingDialogFragment();
                bundle = new Bundle();
                bundle.putInt("action", 2);
                bundle.putString("collection_name", collection.name);
                bundle.putInt("collection_id", collection.id);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(), "AddCollectionDialogFragment");
                break;
            case 3:
                // Adds only ids not already in the collection. For example, item_ids {2, 4, 6}
                // into a collection holding 4 adds {2, 6}.
                List<Integer> collectionItems = new ArrayList<>();
                List<CollectionItem> alreadySelectedItems = CollectionItem.getItemsForCollection(getContentResolver(), collection.id);
                for (int itemId : itemIds) {
                    boolean exists = false;
                    for (CollectionItem item : alreadySelectedItems) {
                        if (itemId == item.itemId) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        collectionItems.add(itemId);
                    }
                }
                int[] newItemIds = new int[collectionItems.size()];
                for (int i = 0; i < collectionItems.size(); i++) {
                    newItemIds[i] = collectionItems.get(i);
                }
                CollectionItem.addItemsToCollection(getContentResolver(), newItemIds, collection.id);
                // The screen closes after adding, even when no id was new and an empty array was
                // passed.
                finish();
                break;
            // Other action codes are ignored.
            default:
        }
    }
}
