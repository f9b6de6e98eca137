/*
 * Represents one outfit-category row and wraps the content-provider writes for it: inserting,
 * renaming and deleting by id, moving a category under a parent at a given sort position, and
 * swapping the sort positions of two categories. Instances carry the row's id, count, parent id
 * and sort order. The static helpers read id, parentId and sortOrder from those instances to build
 * their selections and values. swapOrder writes the exchanged orders back into both objects only
 * after its two-update batch returns two results. A parentId of 0 makes swapOrder target the
 * parent-category URI instead of the plain category URI.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;

public class OutfitCategory {
    /**
     * Four distinct codes, 0 to 3, naming an add or an edit of either a category or a
     * sub-category.
     */
    public static final int ADD_CATEGORY = 0;
    public static final int ADD_SUB_CATEGORY = 1;
    public static final int EDIT_CATEGORY = 2;
    public static final int EDIT_SUB_CATEGORY = 3;

    public int id;
    public String name;
    public int count;
    public int latestOutfitId;
    public String iconLocation;
    public int parentId;
    public int sortOrder;

    /**
     * Leaves parentId and sortOrder at 0, so swapOrder sends updates for such an instance to the
     * parent-category URI.
     */
    public OutfitCategory(int id, String name, int count, int latestOutfitId, String iconLocation) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.latestOutfitId = latestOutfitId;
        this.iconLocation = iconLocation;
    }

    public OutfitCategory(int id, String name, int count, int latestOutfitId, String iconLocation, int parentId, int sortOrder) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.latestOutfitId = latestOutfitId;
        this.iconLocation = iconLocation;
        this.parentId = parentId;
        this.sortOrder = sortOrder;
    }

    /**
     * Leaves count and latestOutfitId at 0 and iconLocation null.
     */
    public OutfitCategory(int id, String name, int parentId, int sortOrder) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.sortOrder = sortOrder;
    }

    /**
     * The cursor must already be positioned on a row. Only the _id, name and count columns are
     * read, looked up by name. latestOutfitId is fixed at -1, iconLocation at null, and parentId
     * and sortOrder stay 0.
     */
    public static OutfitCategory getOutfitCategoryFromCursor(Cursor cursor) {
        return new OutfitCategory(cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getInt(cursor.getColumnIndex("count")),
                -1,
                null);
    }

    /**
     * The inserted values hold only the name column.
     */
    public static void addOutfitCategory(Context context, String name) {
        ContentValues values = new ContentValues(1);
        values.put("name", name);
        context.getContentResolver().insert(ClosetContentProvider.outfitCategoryUri, values);
    }

    /**
     * Renames the row whose _id matches; when no row matches, nothing changes.
     */
    public static void updateOutfitCategory(Context context, int outfitCategoryId, String newName) {
        ContentValues values = new ContentValues(1);
        values.put("name", newName);
        context.getContentResolver().update(ClosetContentProvider.outfitCategoryUri, values, "_id=?", new String[]{String.valueOf(outfitCategoryId)});
    }

    public static void deleteOutfitCategory(Context context, int outfitCategoryId) {
        context.getContentResolver().delete(ClosetContentProvider.outfitCategoryUri, "_id=?", new String[]{String.valueOf(outfitCategoryId)});
    }

    /**
     * Writes the parent id and sort order in one update and returns true when at least one row
     * changed. The passed category object is not modified.
     */
    public static boolean changeParent(ContentResolver contentResolver, OutfitCategory category, int parentId, int sortOrder) {
        ContentValues values = new ContentValues();
        values.put("parent_outfit_category_id", parentId);
        values.put("sort_order", sortOrder);
        int updated = contentResolver.update(ClosetContentProvider.outfitCategoryUri, values, "_id = ?", new String[]{"" + category.id});
        return updated > 0;
    }

    /**
     * Builds two updates that exchange the sort orders. For example, category1 at 3 and category2
     * at 5 end with 5 and 3. The URI is chosen from category1's parentId alone, and both ids are
     * matched against that one URI.
     */
    public static boolean swapOrder(ContentResolver contentResolver, OutfitCategory category1, OutfitCategory category2) {
        Uri contentUri = (category1.parentId == 0) ? ClosetContentProvider.parentOutfitCategoryUri : ClosetContentProvider.outfitCategoryUri;
        // Both old orders are captured first so that each update can receive the other category's
        // old value.
        int newSortOrder1 = category1.sortOrder;
        int newSortOrder2 = category2.sortOrder;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentValues values1 = new ContentValues();
        values1.put("sort_order", newSortOrder2);
        operations.add(ContentProviderOperation.newUpdate(contentUri)
                .withValues(values1)
                .withSelection("_id = ?", new String[]{"" + category1.id})
                .build());
        ContentValues values2 = new ContentValues();
        values2.put("sort_order", newSortOrder1);
        operations.add(ContentProviderOperation.newUpdate(contentUri)
                .withValues(values2)
                .withSelection("_id = ?", new String[]{"" + category2.id})
                .build());
        try {
            // The in-memory objects change only when the batch returns exactly two results. Any
            // exception is swallowed and the method returns false with the objects unchanged.
            ContentProviderResult[] results = contentResolver.applyBatch("com.aldevel.app.freecloset.contentprovider", operations);
            if (results.length == 2) {
                category1.sortOrder = newSortOrder2;
                category2.sortOrder = newSortOrder1;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
