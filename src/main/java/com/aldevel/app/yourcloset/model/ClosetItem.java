/*
 * Models one clothing item row and wraps the content-provider calls that create, read, update and
 * delete item rows. Reads go through ClosetContentProvider's item or item-search URIs, and each
 * row becomes an object through getItemFromCursor; some read methods then copy extra columns from
 * the same row onto it. Filtered queries are built in two matching passes: buildSelection writes
 * the WHERE text with one "?" per value, and buildSelectionArgs lists the values in the same
 * order, so the two must change together. Instances also hold list-row image views, which
 * selectItem and unSelectItem toggle along with isSelected.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClosetItem {

    public static final String TAG = "ClosetItem";
    /**
     * Projection for filtered queries; getItemFromCursor reads every column here except
     * category_id, so removing one of the others breaks that method.
     */
    public static final String[] ITEM_PROJECTION = {
            "_id",
            "caption",
            "image_location",
            "thumbnail_location",
            "primary_color",
            "background_color",
            "category_id"
    };

    public int id;
    public String caption;
    public String imageLocation;
    public String thumbnailLocation;
    public int primaryColor;
    public int backgroundColor;
    public int[] colors;
    /**
     * Kept in step with the checked and unchecked views only when it is changed through selectItem
     * or unSelectItem.
     */
    public boolean isSelected = false;
    /**
     * The view fields are bound from outside this class; selectItem and unSelectItem dereference
     * itemCheckedView and itemUncheckedView, so both must be set before those calls.
     */
    public ImageView itemImageView;
    public ImageView itemColorView;
    public ImageView itemCheckedView;
    public ImageView itemUncheckedView;
    public int categoryId;
    public int wornCount;
    public String uuid;
    public float cost;
    public String notes;
    public String categoryName;
    public String parentCategoryName;
    /**
     * Held as an int and written unchanged to the purchase_date column by updateItemDate.
     */
    public int purchaseDate;

    public ClosetItem() {
    }

    /**
     * backgroundColor is left at its default of 0 by this constructor.
     */
    public ClosetItem(int id, String caption, String imageLocation, String thumbnailLocation) {
        this.id = id;
        this.caption = caption;
        this.imageLocation = imageLocation;
        this.thumbnailLocation = thumbnailLocation;
        this.primaryColor = 0;
    }

    public ClosetItem(int id, String caption, String imageLocation, String thumbnailLocation,
                      int primaryColor, int backgroundColor) {
        this.id = id;
        this.caption = caption;
        this.imageLocation = imageLocation;
        this.thumbnailLocation = thumbnailLocation;
        this.primaryColor = primaryColor;
        this.backgroundColor = backgroundColor;
    }

    // Add an individual closet item to the database.
    public static void addItem(ContentResolver resolver, ClosetItem item)
            throws IOException {

        // The 10 is only an initial capacity hint for the map; six values are put below.
        ContentValues values = new ContentValues(10);
        values.put("caption",  item.primaryColor + "");
        values.put("thumbnail_location", item.thumbnailLocation);
        values.put("image_location", item.imageLocation);
        values.put("background_color", item.backgroundColor);
        values.put("category_id", item.categoryId);
        values.put("uuid", item.uuid);

        // insert returns null when the provider does not create a row, and that case is turned
        // into an IOException naming the image path.
        Uri itemUri = resolver.insert(ClosetContentProvider.itemUri, values);
        if (itemUri == null) {
            throw new IOException("Unable to create item in database: "
                    + item.imageLocation);
        }
    }

    /**
     * Only one category condition is added, and category_id wins over parent_category_id: with
     * category_id 5 and parentCategoryId 2 the text is "(category_id = ?)". Tag conditions follow,
     * joined by AND. A filter with no category and no tags gives an empty string, which the query
     * treats as no WHERE clause.
     */
    public static String buildSelection(ClosetFilter filter) {
        List<String> selection = new ArrayList<>();
        if (filter.category.category_id > 0) {
            selection.add("(category_id = ?)");
        } else if (filter.category.parentCategoryId > 0) {
            selection.add("(parent_category_id = ?)");
        }
        // Each tag type that has tags adds its own "uuid in (...)" condition, so an item must
        // match at least one tag of every such type.
        if (filter.tags != null && filter.tags.size() > 0) {
            String tagSelection = buildTagsClause(filter,
                    "item_detail_brand",
                    "item_detail_season",
                    "item_detail_size",
                    "item_detail_fabric",
                    "item_detail_status"
            );
            selection.add(tagSelection);
        }
        String selectionText = TextUtils.join(" AND ", selection);
        return selectionText;
    }

    /**
     * Values must be added in the same order as buildSelection adds placeholders: the category id
     * first, then tag uuids by type in the order brand, season, size, fabric, status.
     */
    public static String[] buildSelectionArgs(ClosetFilter filter) {
        List<String> selectionArgs = new ArrayList<>();
        int count = 0;
        // Mirrors the category branch in buildSelection, including the precedence of category_id
        // over parentCategoryId.
        if (filter.category.category_id > 0) {
            selectionArgs.add("" + filter.category.category_id);
            count++;
        } else if (filter.category.parentCategoryId > 0) {
            selectionArgs.add("" + filter.category.parentCategoryId);
            count++;
        }
        if (filter.tags != null && filter.tags.size() > 0) {
            List<String> selectionTagArgs = buildTagsArgs(
                    filter,
                    "item_detail_brand",
                    "item_detail_season",
                    "item_detail_size",
                    "item_detail_fabric",
                    "item_detail_status"
            );
            selectionArgs.addAll(selectionTagArgs);
            count += filter.tags.size();
        }
        return selectionArgs.toArray(new String[count]);
    }

    /**
     * Walks the tag types in the given order and each type's tags in getTags order, producing the
     * tag uuids that fill the placeholders of buildTagsClause for the same types.
     */
    private static List<String> buildTagsArgs(ClosetFilter filter, String... tagTypes) {
        List<String> args = new ArrayList<>();
        for (String tagType : tagTypes) {
            List<Tag> tags = filter.getTags(tagType);
            for (Tag tag : tags) {
                args.add(tag.uuid);
            }
        }
        return args;
    }

    /**
     * Types with no tags give an empty string from tagSelection and are skipped, so no empty term
     * sits between the ANDs; with only brand and size tags the result is the brand clause, " AND
     * ", then the size clause.
     */
    private static String buildTagsClause(ClosetFilter filter, String... tagTypes) {

        List<String> tagClauses = new ArrayList<>();

        for (String tagType : tagTypes) {
            String tagClause = tagSelection(tagType, filter);
            if (!tagClause.isEmpty()) {
                tagClauses.add(tagClause);
            }
        }

        return TextUtils.join(" AND ", tagClauses);
    }

    // Remove an individual closet item in the database.
    public static boolean deleteItem(ContentResolver resolver, ClosetItem item) {
        String itemId = item.id + "";
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Link rows are removed before the item row so that none is left referring to the deleted
        // item id.
        ops.add(
                ContentProviderOperation.newDelete(ClosetContentProvider.outfitItemUri)
                        .withSelection("item_id=?",
                                new String[]{itemId}).build()
        );
        ops.add(
                ContentProviderOperation.newDelete(ClosetContentProvider.calendarItemUri)
                        .withSelection("item_id=?",
                                new String[]{itemId}).build()
        );
        ops.add(
                ContentProviderOperation.newDelete(ClosetContentProvider.collectionItemUri)
                        .withSelection("item_id=?",
                                new String[]{itemId}).build()
        );
        ops.add(
                ContentProviderOperation.newDelete(ClosetContentProvider.itemUri)
                        .withSelection("_id=?",
                                new String[]{itemId}).build()
        );

        ContentProviderResult[] results = null;

        try {
            results = resolver.applyBatch("com.aldevel.app.freecloset.contentprovider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, e.toString());
        }

        return results != null;
    }

    // Retrieve an individual closet item from a row of the database.
    public static ClosetItem getItemById(ContentResolver resolver, int itemId) {

        String[] projection = {
                "_id",
                "caption",
                "image_location",
                "thumbnail_location",
                "primary_color",
                "background_color",
                "notes",
                "category_name",
                "parent_category_name",
                "cost_decimal",
                "uuid",
                "purchase_date"
        };

        String selection = "_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(itemId)};
        String sortOrder = "_id desc";
        Cursor cursor = resolver.query(ClosetContentProvider.itemSearchUri, projection,
                selection, selectionArgs, sortOrder);

        ClosetItem item = null;
        // Only the first row is read; the base fields come from getItemFromCursor and the rest are
        // copied from the same row.
        if (cursor.moveToNext()) {
            item = getItemFromCursor(cursor);
            item.notes = cursor.getString(cursor
                    .getColumnIndex("notes"));
            item.categoryName = cursor.getString(cursor
                    .getColumnIndex("category_name"));
            item.parentCategoryName = cursor.getString(cursor
                    .getColumnIndex("parent_category_name"));
            // cost_decimal is read as a float and kept in cost, which saveItemCost writes back.
            item.cost = cursor.getFloat(cursor
                    .getColumnIndex("cost_decimal"));
            item.uuid = cursor.getString(cursor
                    .getColumnIndex("uuid"));
            item.purchaseDate = cursor.getInt(cursor
                    .getColumnIndex("purchase_date"));
        }

        // The cursor is closed whether or not a row was found.
        cursor.close();
        return item;
    }

    // Get the total number of items in the users closet.
    public static int getItemCount(Context context) {
        String[] projection = {
                "_id",
        };

        Cursor cursor = context.getContentResolver().query(ClosetContentProvider.itemUri, projection,
                null, null, null);
        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    // Retreive a closet item from the cursor.
    public static ClosetItem getItemFromCursor(Cursor cursor) {
        ClosetItem closetItem = null;

        if (cursor != null && !cursor.isClosed()) {
            closetItem = new ClosetItem(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("caption")),
                    cursor.getString(cursor.getColumnIndex("image_location")),
                    cursor.getString(cursor.getColumnIndex("thumbnail_location")),
                    cursor.getInt(cursor.getColumnIndex("primary_color")),
                    cursor.getInt(cursor.getColumnIndex("background_color"))
            );
        }

        return closetItem;
    }

    /**
     * Ids appear in the iteration order of the given collection; an empty collection gives an
     * empty array.
     */
    public static int[] getItemIdArray(java.util.Collection<? extends ClosetItem> items) {
        // Put selected ids in an array.
        int[] itemIds = new int[items.size()];
        int a = 0;
        for (ClosetItem item : items) {
            itemIds[a++] = item.id;
        }

        return itemIds;
    }

    // Get an arraylist of all the closet items with selected tags.
    public static List<ClosetItem> getItemsByFilter(ContentResolver resolver, ClosetFilter filter) {
        List<ClosetItem> items = new ArrayList<>();

        Uri itemSearchUri = ClosetContentProvider.itemSearchUri;
        // Built separately from the arguments, so the placeholder count and the argument array
        // depend on both builders following the same rules.
        String selection = buildSelection(filter);
        String[] selectionArgs = buildSelectionArgs(filter);
        String sortOrder = "parent_category_order asc"
                + ", " + "category_order asc"
                + ", " + "_id desc";

        Cursor cursor = resolver.query(itemSearchUri, ITEM_PROJECTION, selection, selectionArgs,
                sortOrder);

        while (cursor != null && cursor.moveToNext()) {
            items.add(getItemFromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    // Get an arraylist of all the closet items with selected item ids.
    public static List<ClosetItem> getItemsByIds(ContentResolver resolver, int[] itemIds) {
        List<ClosetItem> items = new ArrayList<>();

        String[] projection = {
                "_id",
                "caption",
                "image_location",
                "thumbnail_location",
                "primary_color",
                "background_color",
                "notes",
                "category_name",
                "parent_category_name",
                "cost_decimal",
                "uuid",
                "purchase_date"
        };

        String[] selectionArgs = new String[itemIds.length];
        for (int a = 0; a < itemIds.length; a++) {
            selectionArgs[a] = itemIds[a] + "";
        }

        String[] questionMarks = new String[itemIds.length];
        Arrays.fill(questionMarks, "?");
        String selection = "_id in ("
                + TextUtils.join(",", questionMarks) + ")";

        String sortOrder = "_id desc";
        Cursor cursor = resolver.query(ClosetContentProvider.itemSearchUri, projection,
                selection, selectionArgs, sortOrder);

        // Beyond the base fields from getItemFromCursor, only category_name and
        // parent_category_name are copied onto each item.
        while (cursor.moveToNext()) {
            ClosetItem item = getItemFromCursor(cursor);
            item.categoryName = cursor.getString(cursor
                    .getColumnIndex("category_name"));
            item.parentCategoryName = cursor.getString(cursor
                    .getColumnIndex("parent_category_name"));

            items.add(item);
        }
        cursor.close();

        return items;
    }

    // Check if the users closet is empty.
    public static boolean isEmptyCloset(Context context) {
        String[] projection = {
                "_id",
        };

        Cursor cursor = context.getContentResolver().query(ClosetContentProvider.itemUri, projection,
                null, null, null);
        int count = cursor.getCount();

        cursor.close();

        return count == 0;
    }

    // Update the cost of a closet item.
    public static int saveItemCost(Context context, ClosetItem mClosetItem) {
        ContentValues values = new ContentValues(1);
        values.put("cost_decimal", mClosetItem.cost);

        return context.getContentResolver().update(ClosetContentProvider.itemUri,
                values,
                "_id=?",
                new String[]{mClosetItem.id + ""});
    }

    // Update the notes about a closet item.
    public static int saveItemNotes(Context context, ClosetItem mClosetItem) {
        ContentValues values = new ContentValues(1);
        values.put("notes", mClosetItem.notes);

        return context.getContentResolver().update(ClosetContentProvider.itemUri,
                values,
                "_id=?",
                new String[]{mClosetItem.id + ""});
    }

    /**
     * Builds "uuid in (select item_uuid from tag_items where tag_uuid in (?,?))" for two tags of
     * one type: the first pass writes the prefix, each pass adds "?", and every pass but the last
     * adds a comma while the last closes both parentheses. No tags gives an empty string.
     */
    private static String tagSelection(String key, ClosetFilter filter) {

        StringBuilder clauseBuilder = new StringBuilder();
        List<Tag> tags = filter.getTags(key);

        for (int i = 0; i < tags.size(); i++) {
            if (i == 0) {
                clauseBuilder
                        .append("uuid in ");
                clauseBuilder.append("(select ")
                        .append("item_uuid")
                        .append(" from ")
                        .append("tag_items")
                        .append(" where ")
                        .append("tag_uuid")
                        .append(" in (");
            }
            clauseBuilder.append("?");
            if (i < tags.size() - 1) {
                clauseBuilder.append(",");
            } else {
                clauseBuilder.append("))");
            }
        }

        return clauseBuilder.toString();
    }

    /**
     * Updates the one row with this id; the affected row count is not returned.
     */
    public static void updateBackgroundColor(ContentResolver contentResolver, int itemId, int color) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("background_color", color);

        String where = "_id = ?";
        String[] args = new String[]{String.valueOf(itemId)};

        contentResolver.update(ClosetContentProvider.itemUri, contentValues, where, args);
    }

    /**
     * Sets caption to an empty string on each listed item, matched through one placeholder per id.
     */
    public static void updateCatalogColor(Context context, int[] itemIds,
                                          int newCategoryId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("caption", "");

        ContentResolver contentResolver = context.getContentResolver();
        String[] questionMarks = new String[itemIds.length];
        Arrays.fill(questionMarks, "?");
        String where = "_id in ("
                + TextUtils.join(",", questionMarks) + ")";
        String[] args = new String[itemIds.length];
        for (int a = 0; a < itemIds.length; a++) {
            args[a] = itemIds[a] + "";
        }

        contentResolver.update(ClosetContentProvider.itemUri, contentValues, where, args);
    }

    /**
     * Moves every listed item into categoryId with a single update, using one placeholder per id.
     */
    public static void updateItemCategory(ContentResolver contentResolver, int categoryId,
                                          int[] itemIds) {
        String[] questionMarks = new String[itemIds.length];
        Arrays.fill(questionMarks, "?");
        String where = "_id in ("
                + TextUtils.join(",", questionMarks) + ")";

        String[] itemIdStrings = new String[itemIds.length];
        for (int a = 0; a < itemIds.length; a++) {
            itemIdStrings[a] = itemIds[a] + "";
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("category_id", categoryId);

        contentResolver.update(ClosetContentProvider.itemUri, contentValues, where, itemIdStrings);
    }

    // Update the purchase date of a closet item.
    public static int updateItemDate(Context context, ClosetItem mClosetItem, int date) {
        ContentValues values = new ContentValues(1);
        values.put("purchase_date", date);

        return context.getContentResolver().update(ClosetContentProvider.itemUri,
                values,
                "_id=?",
                new String[]{mClosetItem.id + ""});
    }

    /**
     * Identity is the uuid alone; id and every other field are ignored, and two items whose uuid
     * is null are equal. Items built by getItemFromCursor alone have no uuid, so they all equal
     * each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClosetItem that = (ClosetItem) o;

        return !(uuid != null ? !uuid.equals(that.uuid) : that.uuid != null);
    }

    /**
     * Matches equals by hashing only uuid, with 0 for a null uuid.
     */
    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Requires itemCheckedView and itemUncheckedView to be set; shows the checked view and hides
     * the unchecked one.
     */
    public void selectItem() {
        isSelected = true;
        itemUncheckedView.setVisibility(View.INVISIBLE);
        itemCheckedView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the caption, which may be null.
     */
    @Override
    public String toString() {
        return caption;
    }

    /**
     * The reverse of selectItem, with the same need for both views to be set.
     */
    public void unSelectItem() {
        isSelected = false;
        itemCheckedView.setVisibility(View.INVISIBLE);
        itemUncheckedView.setVisibility(View.VISIBLE);
    }


}
