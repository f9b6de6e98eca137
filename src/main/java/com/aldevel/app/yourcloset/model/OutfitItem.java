/*
 * Models an item placed in an outfit: it extends ClosetItem with the item's on-canvas translation,
 * rotation, scale and layer order, and loads such items through a ContentResolver.
 * getOutfitItemFromCursor maps one outfit-item row into the transform constructor.
 * getOutfitItemsByOutfitId applies it to each row of a query ordered by layer. getOutfitItemsByIds
 * instead reads plain item rows and keeps only the id and image location. updateOutfitCategory
 * moves a set of outfits into one category with a single update built from an IN clause of
 * placeholders.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OutfitItem extends ClosetItem {
    public float rotateDegrees;
    public float scaleFactor, translateX, translateY;
    public int layerOrder;
    /**
     * No constructor sets these three fields, so they start at 0, 0 and 1.
     */
    public float deltaXs = 0, deltaYs = 0;
    public int sampleSize = 1;

    /**
     * Passes a null caption and a null thumbnail to ClosetItem, keeping only the id and image
     * location there.
     */
    public OutfitItem(int itemId, String imageLocation, float translateX, float translateY, float rotateDegrees, float scaleFactor, int layerOrder) {
        super(itemId, null, imageLocation, null);
        this.translateX = translateX;
        this.translateY = translateY;
        this.rotateDegrees = rotateDegrees;
        this.scaleFactor = scaleFactor;
        this.layerOrder = layerOrder;
    }

    public OutfitItem(int itemId, String caption, String imageLocation, String thumbnailLocation) {
        super(itemId, caption, imageLocation, thumbnailLocation);
    }

    /**
     * Returns null for a null or closed cursor. Otherwise the cursor must already be on a row. The
     * relative start x/y columns become translateX/translateY.
     */
    public static OutfitItem getOutfitItemFromCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            return new OutfitItem(cursor.getInt(cursor.getColumnIndex("item_id")),
                    cursor.getString(cursor.getColumnIndex("image_location")),
                    cursor.getFloat(cursor.getColumnIndex("item_relative_start_x")),
                    cursor.getFloat(cursor.getColumnIndex("item_relative_start_y")),
                    cursor.getFloat(cursor.getColumnIndex("item_rotation_degrees")),
                    cursor.getFloat(cursor.getColumnIndex("item_relative_scale")),
                    cursor.getInt(cursor.getColumnIndex("item_layer_order")));
        }
        else
            return null;
    }

    /**
     * Builds one placeholder per id. For example, ids {4, 9} give "_id in (?,?)" with the
     * arguments "4" and "9". Results come back highest id first.
     */
    public static List<OutfitItem> getOutfitItemsByIds(ContentResolver contentResolver, int[] item_ids) {
        List<OutfitItem> items = new ArrayList<OutfitItem>();

        String[] projection = new String[]{"_id", "caption", "image_location", "thumbnail_location"};
        String[]argsQ = new String[item_ids.length];
        for (int i = 0; i < item_ids.length; i++) { argsQ[i] = "" + item_ids[i]; }  // convert int[] to String[]
        String[] params = new String[item_ids.length]; Arrays.fill(params, "?");
        String inArgs = "_id in (" + TextUtils.join(",", params) + ")";

        Cursor cursor = contentResolver.query(ClosetContentProvider.itemUri, projection, inArgs, argsQ, "_id desc");
        // The loop advances before each read and stops once the row just read is the last, so each
        // row is read once. For an empty result, the count check ends the loop.
        while (!cursor.isLast() && cursor.getCount() > 0) {
            cursor.moveToNext();
            OutfitItem item = new OutfitItem(cursor.getInt(cursor.getColumnIndex("_id")), null, cursor.getString(cursor.getColumnIndex("image_location")), null);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public static ArrayList<OutfitItem> getOutfitItemsByOutfitId(ContentResolver contentResolver, int outfitId) {
        ArrayList<OutfitItem> outfitItems = new ArrayList<OutfitItem>();
        // The column order here does not matter, because getOutfitItemFromCursor looks columns up
        // by name.
        String[] projection = new String[]{"item_id", "image_location", "item_relative_start_x", "item_relative_start_y", "item_relative_scale", "item_rotation_degrees", "item_layer_order"};
        // Ascending layer order makes the returned list run from the lowest layer to the highest.
        Cursor cursor = contentResolver.query(ClosetContentProvider.outfitItemUri, projection, "look_id = ?", new String[]{String.valueOf(outfitId)}, "item_layer_order asc");
        while (!cursor.isLast() && cursor.getCount() > 0) {
            cursor.moveToNext();
            OutfitItem item = OutfitItem.getOutfitItemFromCursor(cursor);
            outfitItems.add(item);
        }
        cursor.close();
        return outfitItems;
    }

    /**
     * Sets outfit_category_id on every outfit whose _id appears in outfitIds, using the same
     * one-placeholder-per-id clause.
     */
    public static void updateOutfitCategory(ContentResolver contentResolver, int[] outfitIds, int categoryId) {
        ContentValues values = new ContentValues(1);
        values.put("outfit_category_id", categoryId);
        String[] params = new String[outfitIds.length]; Arrays.fill(params, "?");
        String inArgs = "_id in (" + TextUtils.join(",", params) + ")";
        String[] args = new String[outfitIds.length];
        for (int i = 0; i < outfitIds.length; i++) { args[i] = "" + outfitIds[i]; }  // convert int[] to String[]
        contentResolver.update(ClosetContentProvider.outfitUri, values, inArgs, args);
    }
}
