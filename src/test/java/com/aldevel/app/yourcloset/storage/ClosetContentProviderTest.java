/*
 * A single test checks the database the app creates on first use through ClosetContentProvider.
 * The parent categories must number as many as the keys of ClosetConstants.SUBCATEGORIES, and the
 * first parent must hold as many categories as its array. An item inserted in that parent's first
 * category must come back through itemSearchUri with both names joined in. The database file's
 * schema version is then read directly.
 */
package com.aldevel.app.yourcloset.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.aldevel.app.yourcloset.ClosetUpApp;
import com.aldevel.app.yourcloset.image.ClosetConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClosetContentProviderTest {

    @Test
    public void seededDatabaseFindsAnInsertedItemWithItsCategory() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms the test runs with the app's own application class.
        assertTrue(app instanceof ClosetUpApp);
        ContentResolver resolver = app.getContentResolver();

        // Ordering by sort_order makes the first row the first parent, whose name is also the key
        // into SUBCATEGORIES.
        Cursor parents = resolver.query(ClosetContentProvider.parentCategoryUri, null, null, null, "sort_order");
        assertEquals(ClosetConstants.SUBCATEGORIES.size(), parents.getCount());
        parents.moveToFirst();
        String parentName = parents.getString(parents.getColumnIndex("parent_category"));
        long parentId = parents.getLong(parents.getColumnIndex("_id"));
        parents.close();

        Cursor categories = resolver.query(ClosetContentProvider.categoryUri, null,
                "parent_category_id = ?", new String[]{String.valueOf(parentId)}, "sort_order");
        assertEquals(ClosetConstants.SUBCATEGORIES.get(parentName).length, categories.getCount());
        categories.moveToFirst();
        long categoryId = categories.getLong(categories.getColumnIndex("_id"));
        String categoryName = categories.getString(categories.getColumnIndex("category"));
        categories.close();

        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("caption", "-16777216");
        values.put("uuid", "item-1");
        // The returned URI ends with the new row id, which the search below selects on.
        Uri inserted = resolver.insert(ClosetContentProvider.itemUri, values);

        // itemSearchUri returns category_name and parent_category_name, so one row proves the item
        // is linked to its category and that category to its parent.
        Cursor found = resolver.query(ClosetContentProvider.itemSearchUri, null, "_id = ?",
                new String[]{inserted.getLastPathSegment()}, null);
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals(categoryName, found.getString(found.getColumnIndex("category_name")));
        assertEquals(parentName, found.getString(found.getColumnIndex("parent_category_name")));
        found.close();

        // Opening the file read-only, outside the provider, exposes the schema version that the
        // provider's helper set.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("your_closet_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(14, db.getVersion());
        db.close();
    }
}
