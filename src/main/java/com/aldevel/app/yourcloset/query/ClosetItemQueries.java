/*
 * Builds the SQL text and the cursor mapping used to read closet items from the item_search view.
 * queryItem reads one item through the content provider, fills it via fromCursor, then adds three
 * more columns. The build methods and getters return raw SQL whose '?' placeholders the caller
 * must bind. matchesColor filters loaded items by color in memory.
 */
package com.aldevel.app.yourcloset.query;

import android.content.ContentResolver;
import android.database.Cursor;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import com.aldevel.app.yourcloset.image.ColorDistance;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ClosetItemQueries {
    public static final ClosetItemQueries INSTANCE;

    private static final String[] ITEM_PROJECTION;
    private static String CALENDAR_ITEMS_QUERY;
    private static String COLLECTION_ITEMS_QUERY;
    private static String ITEM_BY_ID_QUERY;

    private ClosetItemQueries() {}

    /**
     * Returns null when the provider gives no cursor or no row matches. If several rows come back,
     * only the first one is used, which is the one with the highest _id.
     */
    public static final ClosetItem queryItem(ContentResolver resolver, int itemId) {
        String[] projection = {"_id", "category_id", "caption", "image_location", "thumbnail_location", "primary_color", "background_color", "notes", "category_name", "parent_category_name", "cost_decimal", "uuid", "purchase_date"};

        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(itemId)};
        String sortOrder = "_id desc";
        Cursor cursor = resolver.query(ClosetContentProvider.itemSearchUri, projection, selection, selectionArgs, sortOrder);
        ClosetItem result = null;
        if(cursor != null && cursor.moveToNext()) {
            ClosetItem item = ClosetItemQueries.INSTANCE.fromCursor(cursor);
            // fromCursor does not read notes, cost or purchase date, so only this single-item path
            // fills them.
            item.notes = cursor.getString(cursor.getColumnIndex("notes"));
            item.cost = cursor.getFloat(cursor.getColumnIndex("cost_decimal"));
            item.purchaseDate = cursor.getInt(cursor.getColumnIndex("purchase_date"));
            result = item;
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the current row without moving the cursor. Every column read here must be present,
     * because CursorHelper throws for a missing one. primaryColor comes from the caption, not from
     * the primary_color column.
     */
    public static final ClosetItem fromCursor(Cursor cursor) {
        ClosetItem item = new ClosetItem();
        item.id = CursorHelper.getInt(cursor, "_id");
        item.categoryId = CursorHelper.getInt(cursor, "category_id");
        item.imageLocation = CursorHelper.getString(cursor, "image_location");
        item.thumbnailLocation = CursorHelper.getString(cursor, "thumbnail_location");
        String caption = CursorHelper.getString(cursor, "caption");

        // The caption holds the item's colors as '|'-separated integers; if it can't be parsed, colors stay unset.
        try {
            String[] delimiters = {"|"};
            List<String> parts;
            split: {
                // A caption of "12|34" is cut at each '|' into ["12", "34"]. A caption with no '|'
                // becomes a one-element list.
                if (delimiters.length == 1) {
                    String delimiter = delimiters[0];
                    if (delimiter.length() != 0) {
                        int index = StringsKt.indexOf(caption, delimiter, 0, false);
                        if (index == -1) {
                            parts = CollectionsKt.listOf(caption.toString());
                            break split;
                        }
                        ArrayList<String> found = new ArrayList<>(10);
                        int start = 0;
                        do {
                            found.add(caption.subSequence(start, index).toString());
                            start = delimiter.length() + index;
                            index = StringsKt.indexOf(caption, delimiter, start, false);
                        } while (index != -1);
                        found.add(caption.subSequence(start, caption.length()).toString());
                        parts = found;
                        break split;
                    }
                }
                parts = StringsKt.split(caption, delimiters, false, 0);
            }

            Collection<Integer> colorValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : parts) {
                // A part that is not an integer, such as the empty part after a trailing '|',
                // throws here. The catch then leaves colors and primaryColor unset.
                colorValues.add(Integer.parseInt(part));
            }
            item.colors = CollectionsKt.toIntArray(colorValues);
            // For example, "12|34" gives colors {12, 34} and primaryColor 12.
            item.primaryColor = item.colors[0];
        } catch (Exception ignored) {
        }

        item.backgroundColor = CursorHelper.getInt(cursor, "background_color");
        item.categoryName = CursorHelper.getString(cursor, "category_name");
        item.parentCategoryName = CursorHelper.getString(cursor, "parent_category_name");
        item.uuid = CursorHelper.getString(cursor, "uuid");
        return item;
    }

    public static String getCalendarItemsQuery() {
        return CALENDAR_ITEMS_QUERY;
    }

    public static String getCollectionItemsQuery() {
        return COLLECTION_ITEMS_QUERY;
    }

    public static String getItemByIdQuery() {
        return ITEM_BY_ID_QUERY;
    }

    /**
     * Type 0 gives items in no outfit, newest first. Types 3 and 4 give the 25 worn items with the
     * lowest or highest cost per wear, and type 5 the 25 most worn. Type 6 gives the 25 least
     * worn, unworn items included. Any other type adds no clause and returns every joined item.
     */
    public static String buildStatsQuery(int type) {
        String queryWhere = "";
        String queryOrder = "";
        String queryLimit = "";
        switch(type) {
            case 0:
                queryWhere = "where outfit_count = 0";
                queryOrder = "order by _id desc";
                break;
            case 3:
                queryWhere = "where worn_count > 0";
                queryOrder = "order by cost_per_wear asc";
                queryLimit = "limit 25";
                break;
            case 4:
                queryWhere = "where worn_count > 0";
                queryOrder = "order by cost_per_wear desc";
                queryLimit = "limit 25";
                break;
            case 5:
                queryWhere = "where worn_count > 0";
                queryOrder = "order by worn_count desc";
                queryLimit = "limit 25";
                break;
            case 6:
                queryWhere = "order by worn_count asc";
                queryLimit = "limit 25";
        }

        // Empty clauses still add their spaces, so type 1 ends in "s._id   " with no filter, order
        // or limit.
        return "select i.* from item_search i inner join item_stats_detail s on i._id = s._id " + queryWhere + ' ' + queryOrder + ' ' + queryLimit + ' ';
    }

    public static String buildFilterQuery(ClosetFilter filter) {
        String filterWhere = ClosetItem.buildSelection(filter);
        boolean selectionEmpty = filterWhere.length() == 0;
        // When buildSelection returns an empty string, the where keyword is left out and every
        // item is listed in category order.
        return "select i.* from item_search i " + (selectionEmpty ? "" : "where " + filterWhere) + "order by parent_category_order asc, category_order asc, _id desc ";
    }

    /**
     * For {3, 7}, joinTo yields "(3,7)", giving "where category_id in (3,7)". A limit of -1 means
     * the list is never truncated. An empty array drops the where clause and selects every item.
     */
    public static String buildCategoryQuery(int[] categories) {
        CharSequence separator = ",";
        CharSequence prefix = "(";
        CharSequence postfix = ")";
        CharSequence truncated = "...";
        String categoryQuery = ArraysKt.joinTo(categories, new StringBuilder(), separator, prefix, postfix, -1, truncated, null).toString();
        return "select * from item_search " + (categories.length != 0 ? "where category_id in " + categoryQuery : "") + ' ';
    }

    static {
        CALENDAR_ITEMS_QUERY = "select i.*from item_search i inner join calendar_item_b c on c.item_id = i._id where c.calendar_date = ? order by c._id desc";
        COLLECTION_ITEMS_QUERY = "select i.* from item_search i inner join collection_item_b c on c.item_id = i._id where c.collection_id = ? order by c._id desc";
        ITEM_BY_ID_QUERY = "select * from item_search where _id = ?";
        INSTANCE = new ClosetItemQueries();
        ITEM_PROJECTION = new String[]{"_id", "image_location", "primary_color", "background_color", "category_name", "parent_category_name", "uuid"};
    }

    /**
     * A colorMatchPercentage of 0 turns the test off, so every item matches. Otherwise an item
     * matches if any of its colors is within 100 minus the percentage of the filter color. For
     * example, 80 allows a distance of at most 20. Items with no colors never match.
     */
    public static final boolean matchesColor(ClosetItem item, ClosetFilter filter) {
        if(filter.colorMatchPercentage != 0) {
            int[] colors = item.colors;
            if (colors != null) {
                int index = 0;
                int count = colors.length;

                while(index < count) {
                    int color = colors[index];
                    ++index;
                    if(ColorDistance.colorDistance(color, filter.color) <= 100 - filter.colorMatchPercentage) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }
}
