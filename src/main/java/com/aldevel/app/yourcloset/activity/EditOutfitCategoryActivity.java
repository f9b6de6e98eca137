/*
 * Lets the user reorder, add, rename and delete outfit categories, which form two levels: parents,
 * and subcategories that point at a parent id. onCreate loads both levels from the content
 * provider into categories and childrenByParentId, then flattens them into flatCategories, the
 * list the RecyclerView adapter renders. Drag moves, dialog confirmations and deletions each write
 * to the content provider and patch the in-memory lists, then notify the adapter by position, so
 * the three collections must stay in step with each other and with the adapter. Dialogs carry an
 * action code and a flat-list position that onConfirm uses to decide what to change. Leaving posts
 * a sticky OutfitCategoryModifiedEvent and an RESULT_OK flag.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.OutfitCategoryDialogFragment;
import com.aldevel.app.yourcloset.event.OutfitCategoryModifiedEvent;
import com.aldevel.app.yourcloset.model.OutfitCategory;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.EditCategoryAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditOutfitCategoryActivity extends android.support.v7.app.AppCompatActivity implements OutfitCategoryDialogFragment.OutfitCategoryDialogListener, EditCategoryAdapter.EditCategoryListener {


    RecyclerView recyclerView;
    /**
     * Receives flatCategories in onCreate; every mutation of that list below is followed by a
     * notify call with the matching positions.
     */
    EditCategoryAdapter adapter;

    // this keep a list of parent categories sorted by sort_order. The list of subcategories in each parent
    // is kept in childrenByParentId, keyed by parent id
    List<OutfitCategory> categories;

    // a rearranged list that lists a parent category followed by its subcategories. This is intended for recyclerview rendering
    List<OutfitCategory> flatCategories;

    /**
     * Maps a parent id to its subcategories in sort_order order. Every loaded or added parent gets
     * an entry, even an empty one, because onMove, onDelete, buildFlatList and onConfirm read the
     * list without a null check.
     */
    SparseArray<List<OutfitCategory>> childrenByParentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ContentResolver cr = getContentResolver();

        // populate category list
        categories = new ArrayList<>();
        childrenByParentId = new SparseArray<>();

        // Parent rows are read by column position, so this order must match getInt(0),
        // getString(1) and getInt(2) below.
        String[] catProjection = new String[] {"_id", "name", "sort_order"};

        Cursor cursor = cr.query(ClosetContentProvider.parentOutfitCategoryUri,
                catProjection,
                null,
                null,
                "sort_order asc");

        // Rows arrive sorted by sort_order, so categories ends up in display order, and each
        // parent gets an empty group ready for the second query.
        while (cursor.moveToNext()) {
            categories.add(new OutfitCategory(
                    cursor.getInt(0),
                    cursor.getString(1),
                    0,  // top-level categories have no parent
                    cursor.getInt(2)
            ));
            List<OutfitCategory> group = new ArrayList<>();
            childrenByParentId.put(cursor.getInt(0), group);
        }
        cursor.close();

        String [] subCatProjection = new String[]{
                "_id",
                "name",
                "parent_outfit_category_id",
                "count",
                "outfit_id",
                "icon_location",
                "sort_order"
        };

        // All subcategories come from one query sorted by sort_order; appending each to its
        // parent's group in that order keeps every group sorted as well.
        cursor = cr.query(ClosetContentProvider.outfitCategoryUri,
                subCatProjection,
                null,
                null,
                "sort_order asc");

        // for each subcategory, find the corresponding parent and put it in the
        // parent cat's children list
        while (cursor.moveToNext()) {
            // Relies on each subcategory's parent_outfit_category_id matching a parent loaded
            // above, since the returned group is used without a null check.
            List<OutfitCategory> children = childrenByParentId.get(cursor.getInt(cursor.getColumnIndex("parent_outfit_category_id")));
            OutfitCategory subcat = new OutfitCategory(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("count")),
                    cursor.getInt(cursor.getColumnIndex("outfit_id")),
                    cursor.getString(cursor.getColumnIndex("icon_location")),
                    cursor.getInt(cursor.getColumnIndex("parent_outfit_category_id")),
                    cursor.getInt(cursor.getColumnIndex("sort_order"))
            );
            children.add(subcat);
        }
        cursor.close();

        // flatten parent & subcat lists
        buildFlatList();

        recyclerView = (RecyclerView) findViewById(R.id.edit_category_recycler_list_view);

        // Drag is allowed up and down only; the swipe flags are 0, so swiping is disabled and
        // onSwiped has nothing to do.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {

                // Returning true tells ItemTouchHelper the item moved. It stays false for
                // out-of-range positions, a failed database swap, and a parent dropped on a
                // subcategory or the reverse, which no branch handles.
                boolean returnValue = false;
                int fromIndex = from.getAdapterPosition();
                int toIndex = to.getAdapterPosition();

                // Adapter positions can be RecyclerView.NO_POSITION (-1) while a layout is
                // pending, so both indices are checked against the flat list.
                if (fromIndex >=0 && toIndex >=0 && fromIndex < flatCategories.size() && toIndex < flatCategories.size()) {
                    OutfitCategory fromCategory = flatCategories.get(fromIndex);
                    OutfitCategory toCategory = flatCategories.get(toIndex);

                    // dragging within subcategories
                    if (fromCategory.parentId != 0 && toCategory.parentId != 0) {
                        // dragging within the same parent group
                        if (fromCategory.parentId == toCategory.parentId) {
                            // The database swap of the two sort orders runs first; the flat list
                            // and adapter change only when it reports success.
                            if (OutfitCategory.swapOrder(getContentResolver(), fromCategory, toCategory)) {
                                Collections.swap(flatCategories, fromIndex, toIndex);
                                adapter.notifyItemMoved(fromIndex, toIndex);
                                returnValue = true;
                            }
                        } else {
                            // drag subcategory across different parent group

                            // remove fromCategory from the source group
                            flatCategories.remove(fromCategory);
                            // The category is unlinked from its old group before parentId is
                            // overwritten, because this lookup needs the old parentId.
                            childrenByParentId.get(fromCategory.parentId).remove(fromCategory);
                            // Signalled as a remove plus an insert rather than a move, since the
                            // item lands at an index next to the drag target, not on it.
                            adapter.notifyItemRemoved(fromIndex);

                            // move fromCategory into toCategory's group
                            fromCategory.parentId = toCategory.parentId;
                            // Example: in [A, a1, a2, B, b1], dragging b1 (4) up onto a2 (2)
                            // leaves a2 at 2 after the removal, so inserting at 3 gives [A, a1,
                            // a2, b1, B].
                            if (fromIndex > toIndex) {
                                // user dragged a child upwards. Place it right after toCategory and
                                // append it to the target group
                                flatCategories.add(toIndex+1, fromCategory);
                                childrenByParentId.get(toCategory.parentId).add(fromCategory);
                                adapter.notifyItemInserted(toIndex+1);
                                // Persists the new parent with a sort_order one above
                                // toCategory's, matching its place right after it.
                                OutfitCategory.changeParent(getContentResolver(), fromCategory, toCategory.parentId, toCategory.sortOrder + 1);
                                returnValue = true;
                            } else if (fromIndex < toIndex) {
                                // user dragged a child downwards. Place it right before toCategory and
                                // put it at the front of the target group
                                flatCategories.add(toIndex-1, fromCategory);
                                // Removing the dragged row shifted toCategory from toIndex to
                                // toIndex-1, so the insert above lands just before it. Example: in
                                // [A, a1, a2, B, b1], dragging a2 (2) down onto b1 (4) gives [A,
                                // a1, B, a2, b1].
                                childrenByParentId.get(toCategory.parentId).add(0, fromCategory);
                                adapter.notifyItemInserted(toIndex-1);
                                // Persisted with a sort_order one below toCategory's, so it sorts
                                // ahead of it within the new parent.
                                OutfitCategory.changeParent(getContentResolver(), fromCategory, toCategory.parentId, toCategory.sortOrder - 1);
                                returnValue = true;
                            }
                        }
                    }
                    // user dragged a parent category
                    else if (fromCategory.parentId == 0 && toCategory.parentId == 0) {
                        // do an actual swap of the two parents in db
                        if (OutfitCategory.swapOrder(getContentResolver(), fromCategory, toCategory)) {
                            // swap the fromCategory and toCategory in "categories"
                            int categoryIndexFrom = categories.indexOf(fromCategory);
                            int categoryIndexTo = categories.indexOf(toCategory);

                            // Both child lists are fetched before the flat list is edited;
                            // childrenTo's size is needed to compute the downward insertion point.
                            List<OutfitCategory> childrenFrom = childrenByParentId.get(fromCategory.id);
                            List<OutfitCategory> childrenTo = childrenByParentId.get(toCategory.id);

                            // Keeps categories in the same parent order as the flat list.
                            Collections.swap(categories, categoryIndexFrom, categoryIndexTo);

                            // remove fromCategory and children
                            flatCategories.remove(fromCategory);
                            for (OutfitCategory c : childrenFrom) {
                                flatCategories.remove(c);
                            }
                            // A parent and its children are contiguous from fromIndex, so they
                            // leave as one range of childrenFrom.size() + 1 rows.
                            adapter.notifyItemRangeRemoved(fromIndex, childrenFrom.size() + 1);

                            // Moving up, toCategory sits before the removed block, so its index is
                            // unchanged and the block goes in right in front of it.
                            if (fromIndex > toIndex) {
                                // user dragged a parent upwards. Put fromCategory and its children
                                // in front of toCategory
                                flatCategories.add(toIndex, fromCategory);
                                flatCategories.addAll(toIndex+1, childrenFrom);
                                adapter.notifyItemRangeInserted(toIndex, childrenFrom.size()+1);
                                returnValue = true;
                            } else if (toIndex > fromIndex) {
                                // user dragged a parent downwards. Put fromCategory and its children
                                // after toCategory's children
                                int target = toIndex + childrenTo.size()-childrenFrom.size();

                                // The removed block sat before toCategory and shifted it back by
                                // childrenFrom.size() + 1; skipping toCategory and its children
                                // gives toIndex + childrenTo.size() - childrenFrom.size().
                                // Example: in [A, a1, a2, B, b1], dragging A (0) onto B (3) gives
                                // 3 + 1 - 2 = 2, and inserting at 2 in [B, b1] yields [B, b1, A,
                                // a1, a2].
                                flatCategories.add(target, fromCategory);
                                flatCategories.addAll(target+1, childrenFrom);

                                adapter.notifyItemRangeInserted(target, childrenFrom.size()+1);
                                returnValue = true;
                            }
                        }
                    }

                }


                return returnValue;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // nothing here
            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        adapter = new EditCategoryAdapter(flatCategories, touchHelper, this);
        recyclerView.setAdapter(adapter);

        touchHelper.attachToRecyclerView(recyclerView); // attach drag handling to the recyclerview

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_category, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up navigation goes through onBackPressed, so the result extra and the sticky event
            // are set there too.
            case android.R.id.home:
                onBackPressed();
                result = super.onOptionsItemSelected(item);
                break;
            // Action 0 adds a parent; position -1 and a null name are passed because there is no
            // existing row to target.
            case R.id.action_add_parent_category:
                OutfitCategoryDialogFragment dialog = new OutfitCategoryDialogFragment();
                Bundle args = new Bundle();
                args.putInt("action", 0);
                args.putInt("position", -1);
                args.putString("name", null);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "AddCategoryDialogFragment");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Reports data_updated whenever the screen is left, whether or not anything was changed.
        Intent data = new Intent();
        data.putExtra("data_updated", true);
        setResult(RESULT_OK, data);
        this.finish();

        // A sticky post keeps the event in EventBus, so a subscriber that registers after this
        // point still receives it.
        EventBus.getDefault().postSticky(new OutfitCategoryModifiedEvent());

        super.onBackPressed();
    }

    @Override
    public final void onAddSubcategory(OutfitCategory parent) {
        if (parent != null) {
            // The flat-list position is passed to the dialog and read back in onConfirm, which
            // expects the list to be unchanged while the dialog is open.
            int position = flatCategories.indexOf(parent);
            if (position >= 0) {
                OutfitCategoryDialogFragment dialog = new OutfitCategoryDialogFragment();
                Bundle args = new Bundle();
                // Action 1: onConfirm treats the row at this position as the parent of the new
                // subcategory.
                args.putInt("action", 1);
                args.putInt("position", position);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "AddCategoryDialogFragment");
            }
        }
    }

    @Override
    public final void onEdit(OutfitCategory cat) {
        if (cat != null) {
            int position = flatCategories.indexOf(cat);
            if (position >= 0) {
                OutfitCategoryDialogFragment dialog = new OutfitCategoryDialogFragment();
                Bundle args = new Bundle();

                // if the cat is a parent, we are editing a parent cat; otherwise, an child. Give the right edit command
                int action = cat.parentId == 0 ? 2 : 3;
                args.putInt("action", action);
                args.putInt("position", position);
                args.putString("name", cat.name);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "AddCategoryDialogFragment");
            }
        }
    }

    @Override
    public final synchronized void onDelete(OutfitCategory cat) {
        if (cat != null) {
            int position = flatCategories.indexOf(cat);
            if (position >= 0) {
                // Parents are deleted only when they have no subcategories, and subcategories only
                // when their count is 0; otherwise a toast is shown and nothing changes.
                if (cat.parentId == 0) {
                    // delete a parent and empty children
                    List<OutfitCategory> children = childrenByParentId.get(cat.id);
                    if (children.size() == 0) {
                        getContentResolver().delete(ClosetContentProvider.parentOutfitCategoryUri,
                                "_id = ?",
                                new String[]{"" + cat.id});

                        // The database row goes first, then the flat list by position and
                        // categories by identity, then the adapter, keeping all three aligned.
                        flatCategories.remove(position);
                        categories.remove(cat);

                        adapter.notifyItemRemoved(position);
                    } else {
                        Toast.makeText(this, R.string.toast_message_edit_category_not_empty, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (cat.count == 0) {
                        getContentResolver().delete(ClosetContentProvider.outfitCategoryUri,
                                "_id = ?",
                                new String[]{"" + cat.id});

                        flatCategories.remove(position);
                        // The subcategory also leaves its parent's group; otherwise case 1 of
                        // onConfirm could still base the next sort_order on it.
                        childrenByParentId.get(cat.parentId).remove(cat);

                        adapter.notifyItemRemoved(position);
                    } else {
                        Toast.makeText(this, R.string.toast_message_edit_sub_category_not_empty, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds flatCategories as each parent in categories order followed by its group. Example:
     * parents A (children a1, a2) and B (child b1) give [A, a1, a2, B, b1]; onMove's index
     * arithmetic depends on this layout.
     */
    private void buildFlatList() {

        List<OutfitCategory> result = new ArrayList();
        for (OutfitCategory parent : categories) {
            result.add(parent);
            for (OutfitCategory child : childrenByParentId.get(parent.id)) {
                result.add(child);
            }
        }

        // Called before the adapter is created in onCreate, so the adapter is given this rebuilt
        // list.
        flatCategories = result;
    }

    @Override
    public final void onConfirm(android.support.v4.app.DialogFragment fragment) {
        // The entered text is read straight from the dialog's EditText; action and position come
        // from the arguments set when the dialog was shown.
        String name = ((EditText)fragment.getDialog().findViewById(R.id.new_folder_name)).getText().toString();

        Bundle args = fragment.getArguments();
        int option = args.getInt("action");
        int position = args.getInt("position");

        // Action codes: 0 adds a parent, 1 adds a subcategory, 2 renames a parent and 3 renames a
        // subcategory; any other value does nothing.
        switch (option) {
            case 0: // add a parent category
            {
                if (name != null && !name.isEmpty()) {
                    int sortOrder;
                    // New parents go after the current last one. Example: a last sort_order of 4
                    // gives 5; an empty list starts at 1.
                    if (categories != null && categories.size() > 0) {
                        sortOrder = categories.get(categories.size()-1).sortOrder + 1;
                    } else {
                        sortOrder = 1;
                    }

                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("sort_order", sortOrder);
                    Uri newUri = getContentResolver().insert(ClosetContentProvider.parentOutfitCategoryUri,
                            values);

                    if (newUri != null) {
                        // The URI returned by the provider ends in the new row id; a non-numeric
                        // last segment would make parseInt throw NumberFormatException.
                        int newId = Integer.parseInt(newUri.getLastPathSegment());

                        OutfitCategory newParent = new OutfitCategory(newId, name, 0, sortOrder);
                        categories.add(newParent);
                        List<OutfitCategory> newGroup = new ArrayList<>();
                        // The new parent gets an empty group at once, because the lookups
                        // elsewhere assume every parent has one.
                        childrenByParentId.put(newId, newGroup);

                        // must be at the end
                        flatCategories.add(newParent);

                        // append to the end of list; notify the list adapter
                        adapter.notifyItemInserted(flatCategories.size() - 1);

                        // bring the new item into view
                        recyclerView.getLayoutManager().scrollToPosition(flatCategories.size() - 1);
                    }
                }
                break;
            }
            case 1: // add a subcategory
            {
                if (name != null && !name.isEmpty()) {
                    // position came from onAddSubcategory and should index a parent; the check
                    // below ignores a row that is a subcategory.
                    OutfitCategory parent = flatCategories.get(position);
                    int newId;
                    if (parent != null && parent.parentId == 0) {   // a parent
                        List<OutfitCategory> group = childrenByParentId.get(parent.id);
                        int sortOrder;
                        // Same rule as for parents: one past the group's last sort_order, or 1 for
                        // an empty group.
                        if (group != null && group.size() > 0) {
                            sortOrder = group.get(group.size()-1).sortOrder + 1;
                        } else {
                            sortOrder = 1;
                        }

                        // ok. We have a parent. Add the new subcategory and refresh view
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("parent_outfit_category_id", parent.id);
                        values.put("sort_order", sortOrder);
                        Uri newUri = getContentResolver().insert(ClosetContentProvider.outfitCategoryUri,
                                values);

                        if (newUri != null) {
                            newId = Integer.parseInt(newUri.getLastPathSegment());

                            OutfitCategory newCategory = new OutfitCategory(newId, name, parent.id, sortOrder);
                            group.add(newCategory);
                            // group already contains the new item, so position + group.size() is
                            // the row just after the last child. Example: a parent at 3 with one
                            // child at 4 has size 2 after the add, so the new row goes to 5.
                            int index = position + group.size();
                            flatCategories.add(index, newCategory);
                            adapter.notifyItemInserted(index);

                            recyclerView.getLayoutManager().scrollToPosition(index);
                        }
                    }
                }
                break;
            }
            case 2: // rename a parent category
            {
                if (name != null && !name.isEmpty()) {
                    // edit parent catetory
                    ContentValues values = new ContentValues();
                    values.put("name", name);

                    OutfitCategory parent = flatCategories.get(position);
                    int editedId = parent.id;
                    String editedName = parent.name;

                    // When the name is unchanged, the database write and the redraw are both
                    // skipped.
                    if (name != null && !name.isEmpty() && !name.equals(editedName)) {
                        getContentResolver().update(ClosetContentProvider.parentOutfitCategoryUri,
                                values,
                                "_id = ? ",
                                new String[]{String.valueOf(editedId)});

                        // flatCategories and categories hold the same parent instance, so renaming
                        // it here updates both.
                        parent.name = name;

                        adapter.notifyItemChanged(position);
                    }
                }
                break;
            }
            case 3: // rename a subcategory
            {
                if (name != null && !name.isEmpty()) {
                    // edit  catetory
                    OutfitCategory editedCategory = flatCategories.get(position);
                    ContentValues values = new ContentValues();
                    values.put("name", name);

                    // As with parents, an unchanged name is neither written nor redrawn; the
                    // renamed object is the same instance held in its group in childrenByParentId.
                    if (name != null && !name.isEmpty() && !name.equals(editedCategory.name)) {
                        getContentResolver().update(ClosetContentProvider.outfitCategoryUri,
                                values,
                                "_id = ? ",
                                new String[]{"" + editedCategory.id});

                        editedCategory.name = name;
                        adapter.notifyItemChanged(position);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
