/*
 * Builds SQL for reading outfits from outfit_search joined with outfit_stats_detail, and maps a
 * row to an Outfit. Every query here exposes worn_count. Callers run the strings and bind one
 * argument per '?'. buildOutfitsQuery and buildSelectionArgs must get the same ids, so that
 * placeholders and arguments line up.
 */
package com.aldevel.app.yourcloset.query;

import android.database.Cursor;

import com.aldevel.app.yourcloset.model.Outfit;

public final class OutfitQueries {
    public static final OutfitQueries INSTANCE;
    private static String ITEM_OUTFITS_QUERY;
    private static String CALENDAR_OUTFITS_QUERY;

    private OutfitQueries() {}

    /**
     * The row must have a worn_count column, which each query here aliases from the stats join.
     */
    public static final Outfit fromCursor(Cursor cursor) {
        Outfit outfit = new Outfit();
        outfit.id = CursorHelper.getInt(cursor, "_id");
        outfit.imageLocation = CursorHelper.getString(cursor, "image_location");
        outfit.thumbnailLocation = CursorHelper.getString(cursor, "thumbnail_location");
        outfit.backgroundColor = CursorHelper.getInt(cursor, "background_color");
        outfit.categoryName = CursorHelper.getString(cursor, "category_name");
        outfit.parentCategoryName = CursorHelper.getString(cursor, "parent_category_name");
        outfit.notes = CursorHelper.getString(cursor, "notes");
        outfit.wornCount = CursorHelper.getInt(cursor, "worn_count");
        return outfit;
    }

    public static String getItemOutfitsQuery() {
        return ITEM_OUTFITS_QUERY;
    }

    /**
     * Type 0 gives unworn outfits, newest first, and type 1 the 25 most worn. Type 2 gives the 25
     * least worn, unworn included. Any other type returns every outfit.
     */
    public static String buildStatsQuery(int type) {
        String where = "";
        String order = "";
        String limit = "";
        switch(type) {
            case 0:
                where = "where worn_count = 0";
                order = "order by _id desc";
                break;
            case 1:
                where = "where worn_count > 0";
                order = "order by worn_count desc";
                limit = "limit 25";
                break;
            case 2:
                order = "order by worn_count asc";
                limit = "limit 25";
        }

        String stats = "select o.*, s.worn_count as worn_count from outfit_search o inner join outfit_stats_detail s on o._id = s._id " + where + ' ' + order + ' ' + limit + ' ';
        return stats;
    }

    public static String buildOutfitsQuery(int categoryId, int parentCategoryId) {
        // categoryId wins over parentCategoryId, and an id of 0 or below counts as absent.
        String categoryWhere = categoryId > 0 ? "where outfit_category_id=?" : (parentCategoryId > 0 ? "where parent_outfit_category_id=?" : "");
        String query = "select o.*, s.worn_count as worn_count from outfit_search o inner join outfit_stats_detail s on o._id = s._id " + categoryWhere + "order by parent_category_order asc, category_order asc, _id desc ";
        return query;
    }

    public static String getCalendarOutfitsQuery() {
        return CALENDAR_OUTFITS_QUERY;
    }

    public static String[] buildSelectionArgs(int categoryId, int parentCategoryId) {
        // Uses the same precedence: categoryId 5 with parent 2 gives {"5"}, 0 with 2 gives {"2"},
        // and neither gives an empty array.
        return categoryId > 0 ? new String[]{String.valueOf(categoryId)} : (parentCategoryId > 0 ? new String[]{String.valueOf(parentCategoryId)} : new String[0]);
    }

    static {
        // Bind the item id. It matches the outfits whose look_id is linked to that item in
        // item_look_b.
        ITEM_OUTFITS_QUERY = "SELECT O.*, s.worn_count as worn_count FROM outfit_search O inner join outfit_stats_detail s on O._id = s._id WHERE O._id in (SELECT DISTINCT B.look_id FROM item_look_b B WHERE B.item_id = ?) ORDER BY _id desc";
        CALENDAR_OUTFITS_QUERY = "select O.*, s.worn_count as worn_count from outfit_search O inner join outfit_stats_detail s on O._id = s._id inner join calendar_look_b c on c.look_id = O._id where c.calendar_date = ? order by c._id desc";
        INSTANCE = new OutfitQueries();
    }
}
