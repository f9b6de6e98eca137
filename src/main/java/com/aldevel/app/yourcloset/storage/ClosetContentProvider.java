/*
 * Exposes the closet SQLite database to the rest of the app through content URIs under a single
 * authority, mapping each URI path to a table or view, or, for a few paths, to hand-written SQL. A
 * static UriMatcher filled in onCreate turns the incoming URI into a code, and query, insert,
 * delete and update each switch on that code while sharing the database handle opened in onCreate.
 * Most query cursors are registered for change notifications. Writes call notifyChange on the
 * written URI and, for some paths, on related URIs whose counts or contents are derived from the
 * written table. applyBatch wraps a list of operations in one transaction, and each operation
 * calls back into these same methods.
 */
package com.aldevel.app.yourcloset.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.aldevel.app.yourcloset.query.DatabaseHelper;

import java.util.ArrayList;

/**
 * Content Provider to expose access to closet data.
 */

public class ClosetContentProvider extends ContentProvider {

    /**
     * Helper that opens the database, created in onCreate. applyBatch also uses it to get a
     * writable handle for its transaction.
     */
    SQLiteOpenHelper databaseHelper;
    /**
     * Single handle opened once in onCreate and reused by every query, insert, delete and update
     * call. No method here closes or reopens it.
     */
    SQLiteDatabase database;

    /**
     * Root of every URI below. No path is registered for it in the matcher, so passing it directly
     * to query, insert, delete or update matches no case.
     */
    public static final Uri baseUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider");
    /**
     * Parent of the URIs that insert returns for new items, for example item/42. Cursors whose
     * notification URI is this one also react to changes on those child URIs, because cursor
     * notification URIs cover descendants.
     */
    public static final Uri itemUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/item");
    public static final Uri categoryUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/category");
    public static final Uri parentCategoryUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/parent_category");
    /**
     * Used for queries only, and its cursors listen on itemUri instead of this URI, so writes on
     * item refresh search results.
     */
    public static final Uri itemSearchUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/item_search");
    public static final Uri outfitUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/outfit");
    public static final Uri outfitItemUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/outfit_item");
    public static final Uri calendarItemUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/calendar_item");
    public static final Uri calendarOutfitUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/calendar_outfit");
    /**
     * Never written directly. Inserts into calendar_item and calendar_outfit, and deletes from
     * them, notify this URI so that calendar views refresh.
     */
    public static final Uri calendarContentUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/calendar_content");
    public static final Uri categoryCountUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/category_count");
    /**
     * Outfit inserts, deletes and updates notify this URI, and collection_item writes notify
     * collectionUri, because the views read through these URIs hold counts.
     */
    public static final Uri outfitCategoryUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/outfit_category");
    public static final Uri collectionUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/collection");
    public static final Uri collectionItemUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/collection_item");
    /**
     * Maps to the table named license in every operation, not to a table named special.
     */
    public static final Uri specialUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/special");
    /**
     * Backed by a fixed SQL statement with one placeholder rather than by a table, and read-only
     * here.
     */
    public static final Uri outfitsForItemUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/outfits_for_item");
    public static final Uri parentOutfitCategoryUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/parent_outfit_category");
    /**
     * This URI and outfitStatsUri return one aggregate row built from hand-written SQL. Their
     * cursors are not registered for notifications.
     */
    public static final Uri itemStatsUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/item_stats");
    public static final Uri outfitStatsUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/outfit_stats");
    public static final Uri itemStatsDetailUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/item_stats_detail");
    public static final Uri outfitStatsDetailUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/outfit_stats_detail");
    /**
     * Query-only. Its SQL takes exactly four selection arguments, in a fixed order.
     */
    public static final Uri calendarItemLastWornUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/calendar_item_last_worn");
    public static final Uri tagUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/tag");
    public static final Uri tagItemUri = Uri.parse("content://com.aldevel.app.freecloset.contentprovider/tag_item");

    /**
     * Match codes returned by uriMatcher. Their only job is to keep the switch cases distinct, so
     * any new path needs a code not already used here.
     */
    private static final int ITEM = 1;
    private static final int OUTFIT_CATEGORY = 2;
    private static final int CATEGORY = 3;
    private static final int PARENT_CATEGORY = 4;
    private static final int ITEM_SEARCH = 5;
    private static final int OUTFIT = 6;
    private static final int OUTFIT_ITEM = 7;
    private static final int CALENDAR_ITEM_B = 8;
    private static final int CALENDAR_OUTFIT_B = 9;
    private static final int CALENDAR_CONTENT = 10;
    private static final int CATEGORY_COUNT = 11;
    private static final int COLLECTION = 12;
    private static final int COLLECTION_ITEM = 14;
    private static final int SPECIAL = 15;
    private static final int OUTFITS_FOR_ITEM = 16;
    private static final int PARENT_OUTFIT_CATEGORY = 17;
    private static final int ITEM_STATS = 18;
    private static final int OUTFIT_STATS = 19;
    private static final int ITEM_STATS_DETAIL = 20;
    private static final int OUTFIT_STATS_DETAIL = 21;
    private static final int CALENDAR_ITEM_LAST_WORN = 22;
    private static final int TAG = 23;
    private static final int TAG_ITEM = 24;

    /**
     * Shared by all instances because it is static, yet filled in onCreate. A path not registered
     * there matches no case, so query returns null, insert throws, and delete and update return 0.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(0);

    @Override
    public boolean onCreate() {

        // The platform calls onCreate before any query or write is dispatched, so database and the
        // matcher are ready by the time the switch methods run.
        databaseHelper = new DatabaseHelper(getContext());
        database = databaseHelper.getReadableDatabase();

        // Each path is one segment directly under the authority. URIs with extra segments, such as
        // item/42 returned by insert, do not match any code if they are passed back into these
        // methods.
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "item", ITEM);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "category", CATEGORY);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "parent_category", PARENT_CATEGORY);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "item_search", ITEM_SEARCH);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "outfit", OUTFIT);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "outfit_item", OUTFIT_ITEM);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "calendar_item", CALENDAR_ITEM_B);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "calendar_outfit", CALENDAR_OUTFIT_B);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "calendar_content", CALENDAR_CONTENT);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "category_count", CATEGORY_COUNT);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "outfit_category", OUTFIT_CATEGORY);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "collection", COLLECTION);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "collection_item", COLLECTION_ITEM);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider","special", SPECIAL);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider","outfits_for_item", OUTFITS_FOR_ITEM);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "parent_outfit_category", PARENT_OUTFIT_CATEGORY);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "item_stats", ITEM_STATS);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "outfit_stats", OUTFIT_STATS);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "item_stats_detail", ITEM_STATS_DETAIL);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "outfit_stats_detail", OUTFIT_STATS_DETAIL);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "calendar_item_last_worn", CALENDAR_ITEM_LAST_WORN);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "tag", TAG);
        uriMatcher.addURI("com.aldevel.app.freecloset.contentprovider", "tag_item", TAG_ITEM);

        // Returning true reports that the provider loaded. Any exception thrown while opening the
        // database above propagates out of onCreate instead.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any URI, matched or not.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The result decides the table or SQL below. An unmatched URI leaves cursor null, and that
        // null is returned to the caller.
        int matchCode = uriMatcher.match(uri);

        Cursor cursor = null;

        switch (matchCode) {
            case ITEM:
                // Passes projection, selection, args and sortOrder straight through, with no
                // group-by, having or limit. Callers therefore control which rows are returned and
                // how they are ordered.
                cursor = database.query(
                        "item",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                // Ties the cursor to the request URI, so a notifyChange on this URI or on a child
                // of it, such as item/42 from insert, tells the cursor its data changed.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case PARENT_CATEGORY:
                cursor = database.query(
                        "parent_category",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CATEGORY:
                cursor = database.query(
                        "category",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ITEM_SEARCH:
                cursor = database.query(
                        "item_search",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                // Registered on itemUri rather than on the request URI, because writes only ever
                // notify item URIs. A search cursor watching item_search would never hear of those
                // writes.
                cursor.setNotificationUri(getContext().getContentResolver(), itemUri);
                break;
            case OUTFIT:
                // Reads come from outfit_search, while insert, delete and update for this URI
                // write to looks. Both paths share the outfit URI, so these cursors still hear
                // about outfit writes.
                cursor = database.query(
                        "outfit_search",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case OUTFIT_ITEM:
                cursor = database.query(
                        "outfit_item",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CALENDAR_ITEM_B:
                cursor = database.query(
                        "calendar_item_b",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CALENDAR_OUTFIT_B:
                // The calendar_outfit URI reads and writes the calendar_look_b table. Deletes here
                // notify calendarContentUri instead of this URI, so cursors opened on this URI
                // hear about inserts but not about deletes.
                cursor = database.query(
                        "calendar_look_b",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CALENDAR_CONTENT:
                cursor = database.query(
                        "calendar_content",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case CATEGORY_COUNT:
                cursor = database.query(
                        "category_count",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case OUTFIT_CATEGORY:
                // Reads a count relation, outfit_category_count, while writes for the same URI go
                // to outfit_category. That is why outfit writes notify this URI, so the counts get
                // refreshed.
                cursor = database.query(
                        "outfit_category_count",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case COLLECTION:
                // Reads collection_count, while writes go to collection. Inserts into and deletes
                // from collection_item_b notify collectionUri, so these count cursors refresh.
                cursor = database.query(
                        "collection_count",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case COLLECTION_ITEM:
                // Reads collection_item, while inserts and deletes for this URI go to
                // collection_item_b. Update has no case for this URI.
                cursor = database.query(
                        "collection_item",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case SPECIAL:
                cursor = database.query(
                        "license",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case OUTFITS_FOR_ITEM:
                // Returns whole looks rows for every look that has at least one item_look_b link
                // to the given item, highest _id first. For example, if item 5 is linked to looks
                // 2 and 9, the rows come back as 9 then 2.
                String sql = "SELECT O.* FROM looks O " +
                        "WHERE O._id in (" +
                        "SELECT DISTINCT B.look_id " +
                        "FROM item_look_b B " +
                        "WHERE B.item_id = ?" +
                        ") ORDER BY _id desc";
                // selectionArgs must hold exactly the item id for the single placeholder.
                // projection, selection and sortOrder are ignored on this path.
                cursor = database.rawQuery(sql, selectionArgs);
                // Listens on outfitUri, so outfit inserts, updates and deletes refresh this list.
                // Changes to item_look_b alone only notify outfit_item URIs.
                cursor.setNotificationUri(getContext().getContentResolver(), outfitUri);
                break;
            case PARENT_OUTFIT_CATEGORY:
                cursor = database.query(
                        "parent_outfit_category",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ITEM_STATS:
                // One row: count of items, sum of cost_decimal, and never_used, the number of
                // items with no item_look_b link. The DISTINCT subquery keeps the left join at one
                // row per item. For example, three items, one of them in two looks, give count 3
                // and never_used 2.
                String statsSql = "select " +
                        "    count(_id) as count, " +
                        "    sum(cost_decimal) as value, " +
                        "    sum(case " +
                        "        when oi.item_id is null then 1 " +
                        "        else 0 end) as never_used " +
                        "from item i " +
                        "left join (select distinct item_id from item_look_b) oi on oi.item_id = i._id ";

                // The SQL has no placeholders, so callers pass null or empty selectionArgs. No
                // notification URI is set, so the cursor is not refreshed by notifyChange and must
                // be queried again after changes.
                cursor = database.rawQuery(statsSql, selectionArgs);
                break;
            case OUTFIT_STATS:
                // The inner join keeps only looks that have at least one item. never_used counts
                // kept looks with no calendar_look_b row. For example, look A with 2 items and one
                // calendar entry, look B with 3 items and none, and look C with no items give
                // count 2, item_count 5 and never_used 1.
                String outfitSql = "select " +
                        "    count(l._id) as count, " +
                        "    sum(oi.count) as item_count, " +
                        "    sum(case " +
                        "         when oc.look_id is null then 1 " +
                        "        else 0 end) as never_used " +
                        "from looks l " +
                        "inner join (" +
                        "select " +
                        "                count(item_id) as count, " +
                        "                look_id " +
                        "            from item_look_b " +
                        "            group by look_id) oi on oi.look_id = l._id " +
                        "left join (select distinct look_id from calendar_look_b) oc on oc.look_id = l._id ";

                cursor = database.rawQuery(outfitSql, selectionArgs);
                break;

            case ITEM_STATS_DETAIL:
                // Optional limit query parameter on the URI. When it is absent this is null and no
                // LIMIT is applied. With ?limit=5 at most five rows come back.
                String limit = uri.getQueryParameter("limit");

                cursor = database.query(
                        "item_stats_detail",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, limit);
                // No notification URI is set for the detail cursors, so they do not refresh on
                // their own.
                break;

            case OUTFIT_STATS_DETAIL:
                String oLimit = uri.getQueryParameter("limit");

                cursor = database.query(
                        "outfit_stats_detail",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, oLimit);
                break;

            case CALENDAR_ITEM_LAST_WORN:
                // Arguments in order: item id, cutoff date, item id, cutoff date. Each branch
                // yields one MAX row, which is null when nothing matches: the first from calendar
                // entries for the item itself, the second from entries for any look containing it.
                // The outer MAX skips nulls, so the result is the later of the two. It is null
                // only when neither branch found an entry on or before the cutoff.
                String it_sql = "select " +
                        "  MAX(item_calendar.calendar_date) as calendar_date " +
                        "from " +
                        "(select " +
                        "  MAX(ci.calendar_date) as calendar_date " +
                        "from calendar_item_b ci " +
                        "where ci.item_id = ? and ci.calendar_date <= ? " +
                        "UNION ALL select " +
                        "  MAX(co.calendar_date) as calendar_date " +
                        "from calendar_look_b co " +
                        "where co.look_id in (select look_id from item_look_b where item_id = ?) " +
                        "and co.calendar_date <= ?) item_calendar ";

                // Always one row, even when the item was never worn. Callers must check
                // calendar_date for null rather than for an empty cursor.
                cursor = database.rawQuery(it_sql, selectionArgs);
                break;
            case TAG:
                cursor = database.query(
                        "tag",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case TAG_ITEM:
                // The tag_item URI maps to the tag_items table in query, insert, delete and update
                // alike.
                cursor = database.query(
                        "tag_items",
                        projection,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder, null);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int matchCode = uriMatcher.match(uri);

        // -1 is both the value SQLiteDatabase.insert returns on failure and the start value. An
        // unmatched URI therefore also reaches the throw below.
        long rowInserted = -1;
        Uri returnUri = null;

        switch (matchCode) {
            case ITEM: {
                rowInserted = database.insert(
                        "item",
                        null,
                        contentValues);
                // Appends the new row id to the request URI. For example, row 7 inserted through
                // outfitUri gives .../outfit/7, and the notification on that child URI reaches
                // cursors watching .../outfit.
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case OUTFIT_CATEGORY: {
                rowInserted = database.insert(
                        "outfit_category",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case CATEGORY: {
                rowInserted = database.insert(
                        "category",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case PARENT_CATEGORY: {
                rowInserted = database.insert(
                        "parent_category",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case OUTFIT: {
                rowInserted = database.insert(
                        "looks",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                // The outfit_category count cursors read a different relation than looks, so they
                // hear about the new look only through this second notification.
                getContext().getContentResolver().notifyChange(outfitCategoryUri, null);//parent category count needs to be updated
                break;
            }
            case OUTFIT_ITEM: {
                rowInserted = database.insert(
                        "item_look_b",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case CALENDAR_ITEM_B: {
                rowInserted = database.insert(
                        "calendar_item_b",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                // Calendar content cursors read a relation other than calendar_item_b, so without
                // this notification they would not hear about the new entry.
                getContext().getContentResolver().notifyChange(calendarContentUri, null); //content table needs to be updated
                break;
            }
            case CALENDAR_OUTFIT_B: {
                rowInserted = database.insert(
                        "calendar_look_b",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                getContext().getContentResolver().notifyChange(calendarContentUri, null);//content table needs to be updated
                break;
            }
            case COLLECTION: {
                rowInserted = database.insert(
                        "collection",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case COLLECTION_ITEM: {
                rowInserted = database.insert(
                        "collection_item_b",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                getContext().getContentResolver().notifyChange(collectionUri, null);//collection count needs to be updated
                break;
            }
            case SPECIAL: {
                rowInserted = database.insert(
                        "license",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case PARENT_OUTFIT_CATEGORY: {
                rowInserted = database.insert(
                        "parent_outfit_category",
                        null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case TAG: {
                rowInserted = database.insert("tag", null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
            case TAG_ITEM: {
                rowInserted = database.insert("tag_items", null,
                        contentValues);
                returnUri = ContentUris.withAppendedId(uri, rowInserted);
                getContext().getContentResolver().notifyChange(returnUri, null);
                break;
            }
        }

        // Because a failed insert and an unmatched URI both throw, insert never returns null to
        // the caller.
        if (rowInserted == -1) {//for error checking
            throw new SQLException("insert failed: " + contentValues.toString());
        }

        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // An unmatched URI deletes nothing, returns 0 and still triggers the notification at the
        // end of this method.
        int matchCode = uriMatcher.match(uri);

        int numDeleted = 0;

        switch (matchCode) {
            case ITEM: {
                // selection and selectionArgs pass straight through. A null selection removes
                // every row of the table.
                numDeleted = database.delete(
                        "item",
                        selection,
                        selectionArgs
                );
                break;
            }
            case CATEGORY: {
                numDeleted = database.delete(
                        "category",
                        selection,
                        selectionArgs
                );
                break;
            }
            case PARENT_CATEGORY: {
                numDeleted = database.delete(
                        "parent_category",
                        selection,
                        selectionArgs
                );
                break;
            }
            case OUTFIT: {
                numDeleted = database.delete(
                        "looks",
                        selection,
                        selectionArgs
                );
                // Look deletes also notify outfitCategoryUri here, in addition to the generic
                // notification of the request URI at the end of this method.
                getContext().getContentResolver().notifyChange(outfitCategoryUri, null); //category count needs to be updated
                break;
            }
            case OUTFIT_ITEM: {
                numDeleted = database.delete(
                        "item_look_b",
                        selection,
                        selectionArgs
                );
                break;
            }
            case CALENDAR_ITEM_B: {
                numDeleted = database.delete(
                        "calendar_item_b",
                        selection,
                        selectionArgs
                );
                // Reassigning uri changes only the notification sent at the end of this method.
                // Cursors registered on the calendar_item URI are not told about deletes.
                uri = calendarContentUri;//observers of the calendar content are notified instead
                break;
            }
            case CALENDAR_OUTFIT_B: {
                numDeleted = database.delete(
                        "calendar_look_b",
                        selection,
                        selectionArgs
                );
                uri = calendarContentUri;//observers of the calendar content are notified instead
                break;
            }
            case COLLECTION: {
                numDeleted = database.delete(
                        "collection",
                        selection,
                        selectionArgs
                );
                break;
            }
            case COLLECTION_ITEM: {
                numDeleted = database.delete(
                        "collection_item_b",
                        selection,
                        selectionArgs
                );
                // The count view read through collectionUri depends on this table, so it is
                // notified separately from the request URI.
                getContext().getContentResolver().notifyChange(collectionUri, null); //collection_count view needs to be updated
                break;
            }
            case SPECIAL: {
                numDeleted = database.delete(
                        "license",
                        selection,
                        selectionArgs
                );
                break;
            }
            case PARENT_OUTFIT_CATEGORY: {
                numDeleted = database.delete(
                        "parent_outfit_category",
                        selection,
                        selectionArgs
                );
                break;
            }
            case OUTFIT_CATEGORY:  {
                numDeleted = database.delete(
                        "outfit_category",
                        selection,
                        selectionArgs
                );
                break;
            }
            case TAG: {
                numDeleted = database.delete(
                        "tag",
                        selection,
                        selectionArgs
                );
                break;
            }
            case TAG_ITEM: {
                numDeleted = database.delete(
                        "tag_items",
                        selection,
                        selectionArgs
                );
                break;
            }
        }

        // Sent once, whatever the result. It fires even when numDeleted is 0, and it uses uri as
        // possibly reassigned by the calendar cases.
        getContext().getContentResolver().notifyChange(uri, null);

        return numDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only some paths can be updated. Calendar, special and collection_item have no case here,
        // so an update on them changes nothing, returns 0 and still sends the notification below.
        int matchCode = uriMatcher.match(uri);

        int numUpdated = 0;

        switch (matchCode) {
            case ITEM: {
                numUpdated = database.update(
                        "item",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case CATEGORY: {
                numUpdated = database.update(
                        "category",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case PARENT_CATEGORY: {
                numUpdated = database.update(
                        "parent_category",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case OUTFIT: {
                // Writes go to looks, while outfit cursors read outfit_search under the same URI,
                // so the final notification on this URI refreshes them.
                numUpdated = database.update(
                        "looks",
                        values,
                        selection,
                        selectionArgs
                );
                // Like delete, an update on looks also notifies the outfit category count URI,
                // because those counts are derived from looks.
                getContext().getContentResolver().notifyChange(outfitCategoryUri, null); //category count needs to be updated
                break;
            }
            case OUTFIT_ITEM: {
                numUpdated = database.update(
                        "item_look_b",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case COLLECTION: {
                numUpdated = database.update(
                        "collection",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case PARENT_OUTFIT_CATEGORY: {
                numUpdated = database.update(
                        "parent_outfit_category",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case OUTFIT_CATEGORY:  {
                numUpdated = database.update(
                        "outfit_category",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case TAG: {
                numUpdated = database.update(
                        "tag",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case TAG_ITEM: {
                numUpdated = database.update(
                        "tag_items",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
        }

        // Notifies the request URI even when no rows matched. Cursors registered on child URIs
        // such as item/42 are not notified by an update on item.
        getContext().getContentResolver().notifyChange(uri, null);

        return numUpdated;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;

        //open db wrap in transactions
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The transaction opens before any operation runs. Every insert, update or delete that the
        // operations call goes through this provider's own methods.
        db.beginTransaction();

        try {
            //operations will run as one transaction
            final int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // apply calls back into insert, update or delete on this provider. Passing results
                // and the index i lets an operation read the results of earlier operations, for
                // example an id inserted just before it. notifyChange calls made by those methods
                // are sent while the transaction is still open.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation returned normally. If this line is skipped,
            // endTransaction rolls the transaction back instead of committing it.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure, including an OperationApplicationException from an expected-count
            // check, is caught here. The caller gets it as an OperationApplicationException with
            // the failure as its cause, and no partial writes remain.
            throw new OperationApplicationException(e);
        } finally {
            // Runs on success and on failure alike. It commits if the transaction was marked
            // successful and rolls it back otherwise, so the transaction never stays open after
            // applyBatch returns.
            db.endTransaction();
        }
        return results;
    }
}
