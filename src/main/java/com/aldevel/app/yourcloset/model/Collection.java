/*
 * Holds a named collection with its item count and wraps insert, rename and delete calls on the
 * collection URI. Read paths build instances from a cursor through getCollectionFromCursor, while
 * the write methods take only ids and names and return nothing.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

public class Collection {

    // Action to take on the collection.
    public static final int ADD = 0;
    public static final int EDIT = 1;
    public static final int DELETE = 2;
    public static final int SELECT = 3;
    public int id;
    public String name;
    /**
     * Read from a "count" column that the provider's collection query supplies.
     */
    public int count;

    public Collection(int id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    // Add a collection to the database.
    public static void addCollection(Context context, String name) {

        ContentValues contentValues = new ContentValues(1);

        contentValues.put("collection_name", name);
        context.getContentResolver().insert(ClosetContentProvider.collectionUri, contentValues);
    }

    // Delete a collection from the database.
    public static void deleteCollection(Context context, int collectionId) {

        context.getContentResolver().delete(ClosetContentProvider.collectionUri,
                "_id=?", new String[]{String.valueOf(collectionId)});
    }

    // Get a collection object from the cursor.
    public static Collection getCollectionFromCursor(Cursor cursor) {

        return new Collection(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("collection_name")),
                cursor.getInt(cursor.getColumnIndex("count"))
        );
    }

    // Update a collection name in the database.
    public static void updateCollection(Context context, int collectionId, String name) {

        ContentValues contentValues = new ContentValues(1);
        contentValues.put("collection_name", name);

        context.getContentResolver().update(
                ClosetContentProvider.collectionUri, contentValues,
                "_id=?", new String[]
                        {String.valueOf(collectionId)}
        );
    }
}
