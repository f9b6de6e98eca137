/*
 * Holds one link between a closet item and a collection, together with the item's thumbnail and
 * background color for display. Static methods insert links one item at a time, read all links of
 * a collection, and delete links by their own _id values. deleteCollectionItemsForCollection
 * chains the read and the delete, loading every link of the collection and then deleting those
 * rows by id. Instances also carry list-row views toggled by selectItem and unSelectItem, and
 * openDetail starts the item pager for the linked item.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.yourcloset.activity.ViewItemPagerActivity;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionItem {

    /**
     * The link row's own _id, distinct from itemId; deleteCollectionItems matches on this value.
     */
    public final int id;
    public final String thumbnailLocation;
    public final int itemId;
    public final int collectionId;
    public final int backgroundColor;
    public boolean isSelected = false;
    public ImageView itemImageView;
    public ImageView itemCheckedView;
    public ImageView itemUncheckedView;

    public CollectionItem(int id, String thumbnailLocation, int itemId, int collectionId,
                          int backgroundColor) {
        this.id = id;
        this.thumbnailLocation = thumbnailLocation;
        this.itemId = itemId;
        this.collectionId = collectionId;
        this.backgroundColor = backgroundColor;
    }

    // Add one or more closet items to a collection.
    public static void addItemsToCollection(ContentResolver contentResolver, int[] itemIds,
                                            int collectionId) {

        // Insert the item into the collection.
        ContentValues values;
        // Each id is a separate insert call, so links inserted before a failing call stay in
        // place, and an id repeated in the array is inserted once per occurrence.
        for (int itemId : itemIds) {
            values = new ContentValues(2);
            values.put("collection_id", collectionId);
            values.put("item_id", itemId);

            contentResolver.insert(ClosetContentProvider.collectionItemUri,
                    values);
        }
    }

    // Delete one or more items from a collection.
    public static int deleteCollectionItems(ContentResolver contentResolver,
                                            List<CollectionItem> items) {
        String[] questionMarks = new String[items.size()];
        Arrays.fill(questionMarks, "?");
        String where = "_id in ("
                + TextUtils.join(",", questionMarks) + ")";

        String[] itemIdStrings = new String[items.size()];
        for (int a = 0; a < itemIdStrings.length; a++) {
            itemIdStrings[a] = items.get(a).id + "";
        }
        return contentResolver.delete(ClosetContentProvider.collectionItemUri, where,
                itemIdStrings);
    }

    // Delete all items in a collection.
    public static void deleteCollectionItemsForCollection(ContentResolver contentResolver,
                                                          int collectionId) {
        // The links are read first, then deleted by id, so the delete covers only rows present at
        // read time.
        List<CollectionItem> items = getItemsForCollection(contentResolver, collectionId);
        deleteCollectionItems(contentResolver, items);
    }

    // Generate a collection item object from a cursor.
    public static CollectionItem getItemFromCursor(Cursor cursor) {
        CollectionItem collectionItem = null;

        if (cursor != null && !cursor.isClosed()) {
            collectionItem = new CollectionItem(
                    cursor.getInt(
                            cursor.getColumnIndex("_id")),
                    cursor.getString(
                            cursor.getColumnIndex("thumbnail_location")),
                    cursor.getInt(
                            cursor.getColumnIndex("item_id")),
                    cursor.getInt(
                            cursor.getColumnIndex("collection_id")),
                    cursor.getInt(
                            cursor.getColumnIndex("background_color"))
            );
        }

        return collectionItem;
    }

    // Get all the collection items associated with a specific collection.
    public static List<CollectionItem> getItemsForCollection(ContentResolver contentResolver,
                                                             int collectionId) {
        List<CollectionItem> collectionItems = new ArrayList<>();

        String[] projection = {
                "_id",
                "collection_id",
                "item_id",
                "thumbnail_location",
                "background_color"
        };

        String selection = "collection_id=?";
        String[] selectionArgs = new String[]{String.valueOf(collectionId)};
        // No sort order is passed, so row order is whatever the provider returns by default.
        Cursor cursor = contentResolver.query(ClosetContentProvider.collectionItemUri, projection,
                selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            collectionItems.add(getItemFromCursor(cursor));
        }
        cursor.close();
        return collectionItems;
    }

    public boolean isSelected() {
        return isSelected;
    }

    // Open item detail view.
    public void openDetail(Context context) {

        Intent itemDetailIntent = new Intent(context, ViewItemPagerActivity.class);
        itemDetailIntent.putExtra("item_id", itemId);
        itemDetailIntent.putExtra("collection_id",
                collectionId);
        context.startActivity(itemDetailIntent);
    }

    /**
     * Both checked and unchecked views must be set before this or unSelectItem is called.
     */
    public void selectItem() {
        isSelected = true;
        itemUncheckedView.setVisibility(View.INVISIBLE);
        itemCheckedView.setVisibility(View.VISIBLE);
    }

    public void unSelectItem() {
        isSelected = false;
        itemCheckedView.setVisibility(View.INVISIBLE);
        itemUncheckedView.setVisibility(View.VISIBLE);
    }
}
