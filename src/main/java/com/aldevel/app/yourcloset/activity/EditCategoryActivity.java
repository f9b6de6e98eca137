/*
 * Lets the user manage a two-level category tree of parent categories, each holding child
 * categories. On create it reads parents and children from the content provider and groups
 * children under their parent's id. It then flattens them into one display list, with each parent
 * followed by its children, and hands that list to the adapter. Drag-and-drop, dialog
 * confirmations and adapter callbacks each write to the provider first (or alongside), then patch
 * `parentCategories`, `childCategories` and `displayedCategories` so all three stay in step. Each
 * such change ends with the matching adapter notify call.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CategoryDialogFragment;
import com.aldevel.app.yourcloset.event.ItemCategoryModifiedEvent;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.CategoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditCategoryActivity extends android.support.v7.app.AppCompatActivity implements CategoryDialogFragment.NoticeDialogListener, CategoryAdapter.CategoryAdapterListener {

    RecyclerView recyclerView;
    CategoryAdapter adapter;

    /**
     * Parents are kept in `sort_order` sequence. `childCategories` maps a parent's `category_id`
     * to its children. `displayedCategories` is the flattened list given to the adapter, so every
     * change to it is paired with an adapter notification.
     */
    List<Category> parentCategories;
    SparseArray<List<Category>> childCategories;
    List<Category> displayedCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ContentResolver resolver = getContentResolver();

        // A parent is a `Category` whose `parentCategoryId` is 0; that value is what every later
        // branch uses to tell parents from children.
        parentCategories = new ArrayList<>();
        childCategories = new SparseArray<>();

        String[] parentProjection = new String[] {"_id",  "parent_category", "sort_order"};
        Cursor cursor = resolver.query(ClosetContentProvider.parentCategoryUri, parentProjection, null, null, "sort_order asc");
        // Columns are read by position here, so the indexes 0..2 must match the order of
        // `parentProjection`.
        while(cursor.moveToNext()) {
            parentCategories.add(new Category(cursor.getInt(0), cursor.getString(1),
                    0, cursor.getInt(2)));
            ArrayList<Category> children = new ArrayList<>();
            // Every parent gets an empty child list up front. Later lookups by parent id, in
            // `buildFlatList`, moves and deletes, therefore find a list even when the parent has
            // no children.
            childCategories.put(cursor.getInt(0), children);
        }
        cursor.close();

        String[] childProjection = new String[] {"_id", "category",
                "parent_category_id", "count", "item_id", "icon_location", "sort_order"};
        // This query must run after the parent loop, because each child is added to the list its
        // parent registered there. Because rows come sorted by `sort_order`, each parent's list
        // ends up in that order.
        cursor = resolver.query(ClosetContentProvider.categoryCountUri, childProjection, null, null, "sort_order asc");
        while(cursor.moveToNext()) {
            List<Category> children = childCategories.get(cursor.getInt(cursor.getColumnIndex("parent_category_id")));
            Category newCategory = new Category(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("category")),
                    cursor.getInt(cursor.getColumnIndex("parent_category_id")),
                    cursor.getInt(cursor.getColumnIndex("count")),
                    cursor.getInt(cursor.getColumnIndex("item_id")),
                    cursor.getString(cursor.getColumnIndex("icon_location")),
                    cursor.getInt(cursor.getColumnIndex("sort_order")));
            children.add(newCategory);
        }
        cursor.close();

        // Must run before the adapter is built, since the adapter is constructed from
        // `displayedCategories`.
        buildFlatList();

        recyclerView = (RecyclerView) findViewById(R.id.edit_category_recycler_list_view);

        // Setting ItemTouchHelper to support dragging of an item in RecyclerView, this also handles dragging and dropping into different category
        android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback dragDropCallback = new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(android.support.v7.widget.helper.ItemTouchHelper.UP | android.support.v7.widget.helper.ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder target) {
                boolean changed = false;
                int oldPos = from.getAdapterPosition();
                int newPos = target.getAdapterPosition();

                // Adapter positions can be -1 while a holder is being removed or rebound. Such
                // moves are refused rather than indexing the list.
                if(oldPos < 0 || newPos < 0 || oldPos >= displayedCategories.size() || newPos >= displayedCategories.size()) {
                    return false;
                }

                Category oldCategory = displayedCategories.get(oldPos);
                Category newCategory = displayedCategories.get(newPos);

                // Child onto child. Within the same parent the two sort orders are swapped, and
                // the list changes only if the provider swap succeeded.
                if(oldCategory.parentCategoryId != 0 && newCategory.parentCategoryId != 0) {
                    if(oldCategory.parentCategoryId == newCategory.parentCategoryId) {
                        if (Category.swapOrder(getContentResolver(), oldCategory, newCategory)) {
                            Collections.swap(displayedCategories, oldPos, newPos);
                            adapter.notifyItemMoved(oldPos, newPos);
                            changed = true;
                        }
                    } else {
                        // dragging to a different parent, move item
                        displayedCategories.remove(oldCategory);
                        List<Category> originalParentChildren = childCategories.get(oldCategory.parentCategoryId);
                        originalParentChildren.remove(oldCategory);
                        adapter.notifyItemRemoved(oldPos);
                        oldCategory.parentCategoryId = newCategory.parentCategoryId;
                        oldCategory.parentCategory = newCategory.parentCategory;

                        // Moving up, for example from 5 onto a target at 3. After removal the
                        // target is still at 3, so the item lands at 4, just below the target. It
                        // is appended to the new parent's list and stored with the target's sort
                        // order + 1.
                        if(oldPos > newPos) {
                            // dragging up, place the original on top of target
                            displayedCategories.add(newPos + 1, oldCategory);
                            List<Category> newParentChidren = childCategories.get(newCategory.parentCategoryId);
                            newParentChidren.add(oldCategory);
                            adapter.notifyItemInserted(newPos + 1);
                            Category.changeParent(getContentResolver(), oldCategory, newCategory.parentCategoryId, newCategory.sortOrder + 1);
                            changed = true;
                        } else if(oldPos < newPos) {
                            // dragging down, place original under target
                            displayedCategories.add(newPos - 1, oldCategory);
                            List<Category> newParentChidren = childCategories.get(newCategory.parentCategoryId);
                            newParentChidren.add(0, oldCategory);
                            adapter.notifyItemInserted(newPos - 1);
                            Category.changeParent(getContentResolver(), oldCategory, newCategory.parentCategoryId, newCategory.sortOrder - 1);
                            changed = true;
                        }
                    }
                } else if(oldCategory.parentCategoryId == 0 && newCategory.parentCategoryId == 0) {
                    if(Category.swapOrder(getContentResolver(), oldCategory, newCategory)) {
                        int oldParentPos = parentCategories.indexOf(oldCategory);
                        int newParentPos = parentCategories.indexOf(newCategory);
                        List<Category> oldChildren = childCategories.get(oldCategory.category_id);
                        List<Category> newChildren = childCategories.get(newCategory.category_id);
                        Collections.swap(parentCategories, oldParentPos, newParentPos);
                        displayedCategories.remove(oldCategory);
                        for(Category c : oldChildren) {
                            displayedCategories.remove(c);
                        }
                        // Children follow their parent contiguously in the display list, so the
                        // removed range is the parent at `oldPos` plus `oldChildren.size()` rows.
                        adapter.notifyItemRangeRemoved(oldPos, oldChildren.size() + 1);
                        // Moving up, the block is inserted at the target parent's old index, i.e.
                        // just before the target parent.
                        if(oldPos > newPos) {
                            displayedCategories.add(newPos, oldCategory);
                            displayedCategories.addAll(newPos + 1, oldChildren);
                            adapter.notifyItemRangeInserted(newPos, oldChildren.size() + 1);
                            changed = true;
                        } else if(newPos > oldPos) {
                            // Moving down, the block goes after the target's children. Example:
                            // display P0,a,b,P1,c with P0 at 0 dropped on P1 at 3. Removing 3 rows
                            // leaves P1,c, and 3 + 1 - 2 = 2 gives P1,c,P0,a,b.
                            int targetPos = newPos + newChildren.size() - oldChildren.size();
                            displayedCategories.add(targetPos, oldCategory);
                            displayedCategories.addAll(targetPos + 1, oldChildren);
                            adapter.notifyItemRangeInserted(targetPos,  oldChildren.size() + 1);
                            changed = true;
                        }
                    }
                }

                // Tells `ItemTouchHelper` whether the dragged view's position really changed.
                return changed;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}
        };

        android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(dragDropCallback);
        adapter = new CategoryAdapter(displayedCategories, itemTouchHelper, this);

        recyclerView.setAdapter(adapter);
        // The adapter is set before attaching the helper, so the helper works against the
        // populated list.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    // Build a flattened list of the parent categories and their children that will be displayed in the list
    private void buildFlatList() {
        // Relies on `onCreate` having given every parent an entry in `childCategories`; a parent
        // without one would make the inner loop fail on null.
        List<Category> list = new ArrayList<>();
        for(Category parent : parentCategories) {
            list.add(parent);
            List<Category> children = childCategories.get(parent.category_id);
            for(Category c : children) {
                list.add(c);
            }
        }
        displayedCategories = list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled = false;

        // Home calls `onBackPressed` but leaves `handled` false, so the item also falls through to
        // the superclass.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        }

        if (i == R.id.action_add_parent_category) {
            CategoryDialogFragment categoryDialogFragment = new CategoryDialogFragment();
            Bundle bundle = new Bundle();
            // Action codes read back in `onConfirm`: 0 adds a parent, 1 adds a child, 2 renames a
            // parent, 3 renames a child. Position -1 because a new parent is not tied to a row.
            bundle.putInt("action", 0);
            bundle.putInt("position", -1);
            bundle.putString("name", null);
            categoryDialogFragment.setArguments(bundle);
            categoryDialogFragment.show(getSupportFragmentManager(), "AddCategoryDialogFragment");
            handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    // Handles return adding a parent or subcategory or renaming the category
    @Override
    public void onConfirm(android.support.v4.app.DialogFragment dialog) {
        // retrieve the user entered value for the category name
        android.app.Dialog view = dialog.getDialog();
        EditText newCategoryEditText = (EditText) view.findViewById(R.id.new_folder_name);
        String newCategoryName = newCategoryEditText.getText().toString();

        final Bundle args = dialog.getArguments();
        // `position` is the display index captured when the dialog was opened, and the cases below
        // index `displayedCategories` with it.
        int requestCode = args.getInt("action");
        int position = args.getInt("position");
        switch(requestCode) {

            case 0:
                if(newCategoryName == null || newCategoryName.isEmpty()) {
                    return;
                }

                // A new parent goes after the last one. For example, a last `sortOrder` of 4 gives
                // 5, and with no parents it starts at 1.
                int sortOrder = 1;
                if(parentCategories != null && parentCategories.size() > 0) {
                    sortOrder = parentCategories.get(parentCategories.size() - 1).sortOrder + 1;
                }

                ContentValues cv = new ContentValues();
                cv.put("parent_category", newCategoryName);
                cv.put("sort_order", sortOrder);
                Uri result = getContentResolver().insert(ClosetContentProvider.parentCategoryUri, cv);
                if(result != null) {
                    // The new row id is taken from the last path segment of the URI the provider
                    // returns.
                    int newParentId = Integer.parseInt(result.getLastPathSegment());
                    Category newParentCategory = new Category(newParentId, newCategoryName, 0, sortOrder);
                    parentCategories.add(newParentCategory);
                    List<Category> children = new ArrayList<>();
                    childCategories.put(newParentId, children);
                    // A new parent has no children and sorts last, so it belongs at the very end
                    // of the flat list.
                    displayedCategories.add(newParentCategory);
                    adapter.notifyItemInserted(displayedCategories.size() - 1);
                    recyclerView.getLayoutManager().scrollToPosition(displayedCategories.size() - 1);
                }

                break;

            case 1:
                if(newCategoryName == null || newCategoryName.isEmpty()) {
                    return;
                }

                Category parentCategory = displayedCategories.get(position);
                // Adding a child is only allowed beneath a parent row (`parentCategoryId` 0).
                if(parentCategory == null || parentCategory.parentCategoryId != 0) {
                    return;
                }

                List<Category> children = childCategories.get(parentCategory.category_id);
                sortOrder = 1;
                if(children != null && children.size() > 0) {
                    sortOrder = children.get(children.size() - 1).sortOrder + 1;
                }
                cv = new ContentValues();
                cv.put("category", newCategoryName);
                cv.put("parent_category_id", parentCategory.category_id);
                cv.put("sort_order", sortOrder);
                result = getContentResolver().insert(ClosetContentProvider.categoryUri, cv);
                if(result != null) {
                    int newCategoryId = Integer.parseInt(result.getLastPathSegment());
                    Category newChildCategory = new Category(newCategoryId, newCategoryName, parentCategory.category_id, sortOrder);
                    children.add(newChildCategory);
                    // Computed after the add, so it points just past the parent's last child.
                    // Example: a parent at 3 with 2 children gets the new child at 3 + 3 = 6.
                    int addIndex = position + children.size();
                    displayedCategories.add(addIndex, newChildCategory);
                    adapter.notifyItemInserted(addIndex);
                    recyclerView.getLayoutManager().scrollToPosition(addIndex);
                }

                break;

            case 2:
                if(newCategoryName == null || newCategoryName.isEmpty()) {
                    return;
                }

                cv = new ContentValues();
                cv.put("parent_category", newCategoryName);

                Category parentFolder = displayedCategories.get(position);
                int categoryId = parentFolder.category_id;
                String currentName = parentFolder.name;

                // A rename to the unchanged name is skipped, so no update is written.
                if(newCategoryName == null || newCategoryName.isEmpty() || newCategoryName.equals(currentName)) {
                    return;
                }

                // Parents and children live behind different URIs and columns (`parent_category`
                // vs `category`), hence separate cases 2 and 3.
                getContentResolver().update(ClosetContentProvider.parentCategoryUri, cv,
                        "_id = ? ", new String[] { String.valueOf(categoryId) });
                parentFolder.name = newCategoryName;
                adapter.notifyItemChanged(position);

                break;

            case 3:
                if(newCategoryName == null || newCategoryName.isEmpty()) {
                    return;
                }

                Category category = displayedCategories.get(position);
                cv = new ContentValues();
                cv.put("category", newCategoryName);

                if(newCategoryName == null || newCategoryName.isEmpty() || newCategoryName.equals(category.name)) {
                    return;
                }

                getContentResolver().update(ClosetContentProvider.categoryUri, cv,
                        "_id = ? ", new String[] { "" + category.category_id });
                category.name = newCategoryName;
                adapter.notifyItemChanged(position);

                break;
        }
    }

    @Override
    public void onEditCategory(Category category) {
        if(category == null) {
            return;
        }
        int position = displayedCategories.indexOf(category);
        if(position < 0) {
            return;
        }

        CategoryDialogFragment categoryDialogFragment = new CategoryDialogFragment();
        Bundle bundle = new Bundle();
        // Chooses rename-parent (2) or rename-child (3) so that `onConfirm` writes to the right
        // table.
        int action = category.parentCategoryId == 0 ? 2 : 3;
        bundle.putInt("action", action);
        bundle.putInt("position", position);
        bundle.putString("name", category.name);
        categoryDialogFragment.setArguments(bundle);
        categoryDialogFragment.show(getSupportFragmentManager(), "AddCategoryDialogFragment");
    }

    @Override
    public synchronized void onDeleteCategory(Category category) {
        if(category == null) {
            return;
        }
        int position = displayedCategories.indexOf(category);
        if(position < 0) {
            return;
        }
        // A parent can be deleted only when its in-memory child list is empty; otherwise a toast
        // explains why.
        if(category.parentCategoryId == 0) {
            List<Category> children = childCategories.get(category.category_id);
            // parent category delete is only allowed if the list is empty
            if(children.size() == 0) {
                getContentResolver().delete(ClosetContentProvider.parentCategoryUri, "_id = ?", new String[]{"" + category.category_id});
                this.displayedCategories.remove(position);
                parentCategories.remove(category);
                adapter.notifyItemRemoved(position);
            } else {
                Toast.makeText(this, R.string.toast_message_edit_category_not_empty, Toast.LENGTH_LONG).show();
            }
        } else {
            // sub category delete is only allowed if the count is zero
            if (category.count == 0) {
                getContentResolver().delete(ClosetContentProvider.categoryUri, "_id = ?", new String[]{"" + category.category_id});
                this.displayedCategories.remove(position);
                childCategories.get(category.parentCategoryId).remove(category);
                adapter.notifyItemRemoved(position);
            } else {
                Toast.makeText(this, R.string.toast_message_edit_sub_category_not_empty, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAddCategoryForGroup(Category category) {
        if(category == null) {
            return;
        }
        int position = displayedCategories.indexOf(category);
        if(position < 0) {
            return;
        }

        CategoryDialogFragment categoryDialogFragment = new CategoryDialogFragment();
        Bundle bundle = new Bundle();
        // Action 1 with the parent's display position; no name is passed because a new child
        // starts blank.
        bundle.putInt("action", 1);
        bundle.putInt("position", position);
        categoryDialogFragment.setArguments(bundle);
        categoryDialogFragment.show(getSupportFragmentManager(), "AddCategoryDialogFragment");
    }

    // Return to the caller with the data marked as updated
    @Override
    public void onBackPressed() {
        // Reports `RESULT_OK` with `data_updated` true whenever the screen is left, whether or not
        // anything changed. It also posts a sticky event so subscribers that register later still
        // receive it.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("data_updated", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ItemCategoryModifiedEvent());
        super.onBackPressed();
    }
}
