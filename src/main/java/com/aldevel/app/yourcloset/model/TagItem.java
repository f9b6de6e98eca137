/*
 * Reads and replaces the links between an item and its tags in the tag_items table. getItemTags
 * uses a subquery to select the tags of one type that are linked to an item uuid and item type.
 * saveItemTags rewrites those links in one batch: it deletes the item's existing links of that tag
 * type, then inserts one link row per given tag. Type supplies the item-type strings.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;
import java.util.List;

public class TagItem {

    /**
     * Get a list of Tags for the given Item UUID and Tag Type
     */
    public static List<Tag> getItemTags(ContentResolver cr, String itemUuid, String tagType, String itemType) {

        String[] whereArgs = {
                tagType,
                itemUuid,
                itemType
        };
        // Rows come back in ascending _id order, with only uuid, text and type populated.
        Cursor cursor = cr.query(
                ClosetContentProvider.tagUri,
                Tag.PROJECTION,
                "tag_type=? and uuid in (select tag_uuid from tag_items where item_uuid=? and item_type=?)",
                whereArgs,
                "_id asc");
        return Tag.MAPPER(cursor);
    }


    /**
     * Save a list of Tag uuids to the TagItem table for the Item
     */
    public static boolean saveItemTags(ContentResolver cr, String itemUuid, List<Tag> tags, String tagType, String itemType) {
        // The batch runs in list order, so the old links of this tag type are removed before the
        // new ones are inserted. An empty list just removes all of them.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Delete the item's existing entries of this tag type
        ops.add(ContentProviderOperation.newDelete(ClosetContentProvider.tagItemUri)
                .withSelection("item_uuid=? and  tag_uuid in (select uuid from tag where tag_type=?) and item_type=?",
                        new String[]{itemUuid, tagType, itemType})
                .build());

        for (Tag t: tags) {
            ContentValues values = new ContentValues();
            values.put("tag_uuid", t.uuid);
            values.put("item_uuid", itemUuid);
            values.put("item_type", itemType);

            ops.add(ContentProviderOperation
                    .newInsert(ClosetContentProvider.tagItemUri)
                    .withValues(values).build());
        }

        // Returns false on a RemoteException or OperationApplicationException; otherwise returns
        // true.
        try {
            cr.applyBatch("com.aldevel.app.freecloset.contentprovider", ops);
        } catch (RemoteException e) {
            return false;
        } catch (OperationApplicationException e) {
            return false;
        }

        return true;
    }


    public interface Type {
        String ITEM = "ITEM";
        String OUTFIT = "OUTFIT";
    }

}
