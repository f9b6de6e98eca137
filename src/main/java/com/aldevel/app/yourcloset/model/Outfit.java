/*
 * Models an outfit row and wraps reads, a notes update and a batched delete against the outfit
 * URI. getOutfitFromCursor builds the base object, frame size included, and getOutfitById then
 * adds notes and category names read from the same row. deleteOutfit clears the outfit's item and
 * calendar link rows before the outfit row in one applyBatch call. Selection works as in the other
 * models: selectItem and unSelectItem flip isSelected and swap the checked and unchecked views.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;

public class Outfit {

    public static final String TAG = "Outfit";
    public int id;
    public String title;
    public String thumbnailLocation;
    ArrayList<OutfitItem> outfitItems;
    public String imageLocation;
    public int backgroundColor;
    public boolean isSelected = false;
    public int wornCount;
    /**
     * Read from frame_width and frame_height by getOutfitFromCursor; they stay 0 when the
     * five-argument constructor is used.
     */
    public int frameWidth;
    public int frameHeight;
    public ImageView itemImageView;
    public ImageView itemCheckedView;
    public ImageView itemUncheckedView;
    public String notes;
    public String categoryName;
    public String parentCategoryName;

    public Outfit() {
    }

    /**
     * Leaves frameWidth and frameHeight at 0.
     */
    public Outfit(int id, String title, String imageLocation, String thumbnailLocation,
                  int backgroundColor) {
        this.id = id;
        this.title = title;
        this.imageLocation = imageLocation;
        this.thumbnailLocation = thumbnailLocation;
        this.backgroundColor = backgroundColor;
    }

    public Outfit(int id, String title, String imageLocation, String thumbnailLocation,
                  int backgroundColor, int frameWidth, int frameHeight) {
        this.id = id;
        this.title = title;
        this.imageLocation = imageLocation;
        this.thumbnailLocation = thumbnailLocation;
        this.backgroundColor = backgroundColor;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    // Delete an outfit from the database.
    public static boolean deleteOutfit(ContentResolver resolver, Outfit outfit) {
        String outfitId = outfit.id + "";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Outfit-item and calendar rows go first so that none refers to the removed outfit id.
        ops.add(

                ContentProviderOperation.newDelete(ClosetContentProvider.outfitItemUri)
                        .withSelection("look_id=?",
                                new String[]{outfitId}).build()
        );
        ops.add(
                ContentProviderOperation.newDelete(ClosetContentProvider.calendarOutfitUri)
                        .withSelection("look_id=?",
                                new String[]{outfitId}).build()
        );
        ops.add(
                ContentProviderOperation.newDelete(ClosetContentProvider.outfitUri)
                        .withSelection("_id=?",
                                new String[]{outfitId}).build()
        );

        ContentProviderResult[] results = null;

        try {
            results = resolver.applyBatch("com.aldevel.app.freecloset.contentprovider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, e.toString());
        }

        return results != null;
    }

    // Get an individual outfit from a row of the database.
    public static Outfit getOutfitById(ContentResolver resolver, int outfitId) {
        String[] projection = {
                "_id",
                "title",
                "image_location",
                "thumbnail_location",
                "background_color",
                "frame_width",
                "frame_height",
                "notes",
                "category_name",
                "parent_category_name"
        };

        String selection = "_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(outfitId)};
        String sortOrder = "_id desc";
        Cursor cursor = resolver.query(
                ClosetContentProvider.outfitUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        Outfit outfit = null;
        // Only the first row is read; notes and the category names are copied onto the object
        // built from that row.
        if (cursor.moveToNext()) {
            outfit = getOutfitFromCursor(cursor);
            outfit.notes = cursor.getString(cursor
                    .getColumnIndex("notes"));
            outfit.categoryName = cursor.getString(cursor
                    .getColumnIndex("category_name"));
            outfit.parentCategoryName = cursor.getString(cursor
                    .getColumnIndex("parent_category_name"));
        }

        // The cursor is closed whether or not a row was found.
        cursor.close();
        return outfit;
    }

    // Get the total number of outfits created by the user.
    public static int getOutfitCount(Context context) {
        String[] projection = {
                "_id"
        };

        Cursor cursor = context.getContentResolver().query(ClosetContentProvider.outfitUri, projection, null, null, null);
        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    // Generate a outfit object from a cursor.
    public static Outfit getOutfitFromCursor(Cursor cursor) {
        Outfit outfit = null;
        if (cursor != null && !cursor.isClosed()) {
            outfit = new Outfit(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("image_location")),
                    cursor.getString(cursor.getColumnIndex("thumbnail_location")),
                    cursor.getInt(cursor.getColumnIndex("background_color")),
                    cursor.getInt(cursor.getColumnIndex("frame_width")),
                    cursor.getInt(cursor.getColumnIndex("frame_height"))
            );
        }

        return outfit;
    }

    // Get an array of outfit ids from an outfit collection.
    public static int[] getOutfitIdArray(java.util.Collection<Outfit> outfits) {
        int[] outfitIds = new int[outfits.size()];
        int a = 0;
        for (Outfit outfit : outfits) {
            outfitIds[a++] = outfit.id;
        }

        return outfitIds;
    }

    // Save the notes on an outfit.
    public static int saveOutfitNotes(Context context, Outfit mOutfit) {
        ContentValues values = new ContentValues(1);
        values.put("notes", mOutfit.notes);

        return context.getContentResolver().update(ClosetContentProvider.outfitUri,
                values,
                "_id = ?",
                new String[]{mOutfit.id + ""});
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * itemCheckedView and itemUncheckedView must be set before this or unSelectItem runs.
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
