/*
 * Creates, seeds and migrates the app's SQLite database of clothing items, outfits ("looks"),
 * calendar entries, collections, categories and tags. On a fresh install, onCreate builds every
 * table and view and then fills in default categories, outfit categories, collections and tags
 * from ClosetConstants. On an existing install, onUpgrade runs each version step whose threshold
 * is above the stored version, in ascending order, so a version-1 database passes through every
 * step. The helper insertDefaultTags is shared by both paths and clears its own tag types first,
 * so calling it again does not duplicate rows.
 */
package com.aldevel.app.yourcloset.query;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.aldevel.app.yourcloset.image.ClosetConstants;
import com.aldevel.app.yourcloset.image.ColorDistance;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * SQLiteOpenHelper that owns the schema; views such as item_search and item_stats_detail compute
 * joined and aggregated columns at read time, so queries against them need no extra bookkeeping on
 * writes.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Opens the database file "your_closet_db" at schema version 14; raising that number is what
   * makes the framework call onUpgrade with the stored version.
   */
  public DatabaseHelper(Context context) {
    super(context, "your_closet_db", null, 14);
  }
  
  /**
   * Builds the full version-14 schema in one pass, then seeds it; any table, view or column added
   * here must also get a matching step in onUpgrade, or upgraded databases will differ from fresh
   * ones.
   */
  @Override
  public final void onCreate(SQLiteDatabase db) {
    // Besides the descriptive columns, item holds colour data (primary_color plus three float
    // columns filled from ColorDistance.toLab in the version-4 step), two cost columns, a laundry
    // flag and a uuid that tag_items refers to by text rather than by _id.
    db.execSQL("CREATE TABLE IF NOT EXISTS item (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "category_id INTEGER, caption TEXT, image_location TEXT,thumbnail_location TEXT,"
            + "primary_color INTEGER,color_hue FLOAT,color_saturation FLOAT,color_value FLOAT,"
            + "background_color INTEGER, notes TEXT, cost INTEGER, cost_decimal FLOAT, laundry INTEGER, uuid TEXT, purchase_date INTEGER )");
    db.execSQL("CREATE TABLE IF NOT EXISTS category (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "category TEXT,parent_category_id INTEGER, sort_order INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS looks (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "title TEXT, outfit_category_id INTEGER, image_location TEXT,thumbnail_location TEXT,"
        + "background_color INTEGER,frame_width INTEGER,frame_height INTEGER,notes TEXT, is_favourite INTEGER)");
    // Join rows placing an item inside a look, with its relative position, scale, rotation and
    // layer order.
    db.execSQL("CREATE TABLE IF NOT EXISTS item_look_b (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "item_id INTEGER, look_id INTEGER,"
        +	"item_relative_start_x FLOAT,item_relative_start_y FLOAT,item_relative_scale "
        +	"FLOAT,item_rotation_degrees FLOAT,item_layer_order INTEGER)");    
    db.execSQL("CREATE TABLE IF NOT EXISTS calendar (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "calendar_date INTEGER, background_color INTEGER,notes TEXT)");
    // Calendar entries come as two join tables, one for single items and one for whole looks, each
    // keyed by calendar_date.
    db.execSQL("CREATE TABLE IF NOT EXISTS calendar_item_b (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " calendar_date INTEGER, item_id INTEGER,start_time INTEGER,end_time INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS calendar_look_b (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " calendar_date INTEGER, look_id INTEGER,start_time INTEGER,end_time INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "collection_name TEXT, thumbnail_location TEXT,notes TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS collection_item_b (_id INTEGER PRIMARY KEY "
        + "AUTOINCREMENT, collection_id INTEGER, item_id INTEGER)");
    db.execSQL("CREATE TABLE IF NOT EXISTS parent_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "parent_category TEXT, sort_order INTEGER)");
    // LEFT JOINs keep items that have no category or whose category has no parent; for those rows
    // the category name and order columns come back null instead of the item being dropped.
    db.execSQL("CREATE VIEW IF NOT EXISTS item_search AS " +
    		"SELECT I.*, C.parent_category_id, C.category as category_name, PC.parent_category as " +
    		"parent_category_name, C.sort_order as category_order, PC.sort_order as " +
    		"parent_category_order from item I " + 
    		"LEFT JOIN category C ON C._id = I.category_id " +
    		"LEFT JOIN parent_category PC ON C.parent_category_id = PC._id ");
    // INNER JOIN, so a look's item row whose item no longer exists is left out of this view.
    db.execSQL("CREATE VIEW IF NOT EXISTS outfit_item AS " +
        "SELECT IO.*, I.image_location from item_look_b IO " +
        "INNER JOIN item I ON I._id = IO.item_id ");
    // Merges item and outfit calendar entries into one list; type is 'ITEM' or 'OUTFIT' and
    // content_id is the item or look id. The _id values come from two separate tables, so only the
    // pair of type and _id identifies a row.
    db.execSQL("CREATE VIEW IF NOT EXISTS calendar_content AS " +
        "SELECT CI._id, CI.calendar_date, I.thumbnail_location, I.image_location, " +
        "I.background_color, CI.start_time, CI.end_time ," +
    		"'ITEM' AS type, CI.item_id AS content_id " +
    		"FROM calendar_item_b CI INNER JOIN item I ON I._id = CI.item_id " +
    		"UNION ALL " +
        "SELECT CO._id, CO.calendar_date, O.thumbnail_location, O.image_location, O.background_color," +
        " CO.start_time, CO.end_time ," +
        "'OUTFIT' AS type, CO.look_id as content_id " +
        "FROM calendar_look_b CO INNER JOIN looks O ON O._id = CO.look_id ");
    // The inner query counts each category's items and takes the highest item _id; the outer join
    // uses that id to fetch a thumbnail as icon_location. A category with no items gets count 0
    // and a null item_id and icon.
    db.execSQL("CREATE VIEW IF NOT EXISTS category_count AS SELECT CL.*, " + 
    		"IT.thumbnail_location as icon_location FROM " + 
    		    "(SELECT count(I._id) as count, max(I._id) as item_id, C._id, C.category, C.parent_category_id," +
        		"C.sort_order FROM category C LEFT JOIN item I ON I.category_id = C._id " + 
        		"GROUP BY C._id, C.category, C.parent_category_id, C.sort_order ) " + 
         " CL LEFT JOIN item IT on IT._id = CL.item_id");
    db.execSQL("CREATE TABLE IF NOT EXISTS outfit_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "name TEXT, parent_outfit_category_id INTEGER, sort_order INTEGER)");
    db.execSQL("CREATE VIEW IF NOT EXISTS collection_item AS " +
        "SELECT IC.*, I.thumbnail_location, I.background_color from collection_item_b IC " +
        "INNER JOIN item I ON I._id = IC.item_id ");
    // Same shape as category_count, applied to outfit categories and looks: look count per outfit
    // category, with the thumbnail of the look that has the highest _id as icon.
    db.execSQL("CREATE VIEW IF NOT EXISTS outfit_category_count AS SELECT CL.*, " + 
        "IT.thumbnail_location as icon_location FROM " + 
        "(SELECT count(I._id) as count, max(I._id) as outfit_id, C._id, C.name, C.parent_outfit_category_id," + 
        "C.sort_order FROM outfit_category C LEFT JOIN looks I ON I.outfit_category_id = C._id " + 
        "GROUP BY C._id, C.name, C.parent_outfit_category_id, C.sort_order ) " + 
      " CL LEFT JOIN looks IT on IT._id = CL.outfit_id");
    // LEFT JOIN with count of item_id, so an empty collection still appears, with count 0.
    db.execSQL("CREATE VIEW IF NOT EXISTS collection_count AS " +
        "SELECT count(CI.item_id) AS count, C._id, C.collection_name FROM collection C " + 
        "LEFT JOIN collection_item_b CI ON CI.collection_id = C._id " + 
        "GROUP BY C._id, C.collection_name");
    db.execSQL("CREATE TABLE IF NOT EXISTS license (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "time INTEGER)");    
    db.execSQL("CREATE TABLE IF NOT EXISTS parent_outfit_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "name TEXT, sort_order INTEGER)");
    db.execSQL("CREATE VIEW IF NOT EXISTS outfit_search AS " +
        "SELECT I.*, C.parent_outfit_category_id, C.name as category_name, PC.name as " +
        "parent_category_name, C.sort_order as category_order, PC.sort_order as " +
        "parent_category_order from looks I " + 
        "LEFT JOIN outfit_category C ON C._id = I.outfit_category_id " +
        "LEFT JOIN parent_outfit_category PC ON PC._id = C.parent_outfit_category_id");
    // Per-item statistics. worn_count adds the item's own calendar entries to the calendar entries
    // of every look that contains it. Each subquery groups existing rows, so a non-null count is
    // at least 1 and the ELSE branch never divides by zero; an item never worn gets its full cost
    // as cost_per_wear. Example: cost 30.0, worn twice directly and once through a look, gives
    // worn_count 3 and cost_per_wear 10.0. The multiplications by 1.0 force real rather than
    // integer division.
    db.execSQL("CREATE VIEW IF NOT EXISTS item_stats_detail AS " + 
      "select i._id, " +
            "        i.thumbnail_location, " +
            "        i.cost_decimal, " +
            "        i.background_color, " +
            "        i.caption, " +
            "        i.image_location, " +
            "        i.primary_color, " +
            "        coalesce(ic1.item_worn_count,0) + coalesce(oc1.item_worn_count, 0) as worn_count, " +
            "        (CASE when (ic1.item_worn_count is null AND oc1.item_worn_count is null) THEN (i.cost_decimal * 1.0)" +
           "        ELSE ((i.cost_decimal * 1.0) / ((coalesce(ic1.item_worn_count,0) + coalesce(oc1.item_worn_count, 0)) * 1.0))" +
           "        END) as cost_per_wear, " +
            "        coalesce(numo.outfit_count, 0) as outfit_count from item i left join " +
      						"        (select count(ic._id) as item_worn_count, " +
      						     		"                ic.item_id " +
        						"        from calendar_item_b ic " +
      						  "        group by ic.item_id " +
                    "        ) ic1 on ic1.item_id = i._id left join " +
      							"        (select count(oc._id) as item_worn_count, " +
              						  "                oi.item_id " +
            							"        from calendar_look_b oc " +
              						"        inner join item_look_b oi " +
              						"        on oi.look_id = oc.look_id " +
    							      "        group by oi.item_id " +
    							      "        ) oc1 on oc1.item_id = i._id left join " +
    							      "        (select count(o.look_id) as outfit_count, " +
              							  "                o.item_id " +
              							"        from item_look_b o " +
            							"        group by o.item_id " +
                          "        ) numo on numo.item_id = i._id ");
    // Per-look statistics; worn_count is the number of calendar_look_b rows for the look, 0 when
    // it has none.
    db.execSQL("CREATE VIEW IF NOT EXISTS outfit_stats_detail AS " + 
      "select o._id, " +
            "        o.thumbnail_location, " +
            "        o.image_location, " +
            "        o.title, " +
            "        o.frame_width, " +
            "        o.frame_height, " +
            "        o.background_color, " +
            "        coalesce(oc1.outfit_worn_count, 0) as worn_count from looks o left join " +
              "         (select count(oc._id) as outfit_worn_count, " +
                     "                oc.look_id " +
                "        from calendar_look_b oc " +
              "        group by oc.look_id) oc1 on oc1.look_id = o._id ");
    // Tags are addressed by uuid; tag_type separates the kinds of tag, including the two built-in
    // kinds written by insertDefaultTags.
    db.execSQL("CREATE TABLE IF NOT EXISTS tag ( " +
          "  _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
          "  uuid TEXT, " +
          "  tag_text TEXT, " +
          "  sort_order INTEGER, " +
          "  version INTEGER, " +
          "  sync INTEGER, " +
          "  deleted INTEGER, " +
          "  tag_type TEXT, " +
          "  parent_uuid TEXT " +
          ")");
    // Links a tag to any kind of record by text uuids, with item_type naming the kind of record
    // linked.
    db.execSQL("CREATE TABLE IF NOT EXISTS tag_items ( " +
          "  _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
          "  tag_uuid TEXT, " +
          "  item_uuid TEXT, " +
          "  item_type TEXT " +
          ")");
    // Seeds parent categories with sort_order 1, 2, 3 … in the map's key iteration order, then
    // each parent's subcategories with sort_order counting again from 1 within that parent.
    int parCatSortOrder = 0;
    for (String parentCategory : ClosetConstants.SUBCATEGORIES.keySet()) {
      ContentValues values = new ContentValues(1);
      values.put("parent_category", parentCategory);
      parCatSortOrder++;
      values.put("sort_order", parCatSortOrder);
      // The row id returned by insert becomes the parent_category_id of every subcategory inserted
      // in the inner loop.
      long parentCategoryID = db.insert("parent_category", null, values);
      String[] subCategories = ClosetConstants.SUBCATEGORIES.get(parentCategory);
      int catSortOrder = 0;
      for (String subCategory : subCategories) {
        values = new ContentValues(2);
        values.put("parent_category_id", parentCategoryID);
        values.put("category", subCategory);
        catSortOrder++;
        values.put("sort_order", catSortOrder);
        db.insert("category", null, values);
      }
    }
    // Every season becomes a parent outfit category and receives its own copy of the full occasion
    // list, so with S seasons and O occasions this inserts S times O outfit categories.
    int seasonSortOrder = 0;
    for (String season : ClosetConstants.SEASONS) {
      ContentValues values = new ContentValues();
      values.put("name", season);
      seasonSortOrder++;
      values.put("sort_order", seasonSortOrder);
      long parentCategoryID = db.insert("parent_outfit_category", null, values);
          
      int catSortOrder = 0;
      for (String occasion : ClosetConstants.OCCASIONS) {
        values = new ContentValues();
        values.put("name", occasion);
        values.put("parent_outfit_category_id", parentCategoryID);
        catSortOrder++;
        values.put("sort_order", catSortOrder);
        db.insert("outfit_category", null, values);
      }
    }
    
    // Each location string becomes one collection; no sort order is stored for collections.
    ContentValues values;
    for (String locationString : ClosetConstants.LOCATIONS) {
      values = new ContentValues();
      values.put("collection_name", locationString);
      db.insert("collection", null, values);
    }
    // Tag seeding runs last, after the tag tables above exist.
    insertDefaultTags(db);
  }
  
  // Replaces the built-in status and season tags with the default set.
  private static void insertDefaultTags(SQLiteDatabase db) {
    // Deleting both built-in tag types first makes the method repeatable: a second call replaces
    // the rows instead of adding duplicates.
    db.execSQL("DELETE FROM tag where tag_type=?", new String[] {"item_detail_status"});
    db.execSQL("DELETE FROM tag where tag_type=?", new String[] {"item_detail_season"});
    // All default tags written in one call share this millisecond timestamp as their version.
    long version = System.currentTimeMillis();
    ContentValues values;
    int sortOrder = 1;
    // Map values become tag uuids and keys become tag texts; sort_order follows the map's
    // iteration order starting at 1.
    for (Map.Entry<String, String> tagName : ClosetConstants.STATUS_IDS.entrySet()) {
      values = new ContentValues();
      values.put("uuid", tagName.getValue());
      values.put("tag_text", tagName.getKey());
      values.put("sort_order", sortOrder++);
      values.put("version", version);
      values.put("tag_type", "item_detail_status");
      db.insert("tag", null, values);
    }
    // Season tags number their sort_order again from 1, separately from the status tags.
    sortOrder = 1;
    for (Map.Entry<String, String> tagName : ClosetConstants.SEASON_IDS.entrySet()) {
      values = new ContentValues();
      values.put("uuid", tagName.getValue());
      values.put("tag_text", tagName.getKey());
      values.put("sort_order", sortOrder++);
      values.put("version", version);
      values.put("tag_type", "item_detail_season");
      db.insert("tag", null, values);
    }
  }
  
  /**
   * Steps are ordered by the version they reach and each checks only oldVersion, so later steps
   * can rely on the tables and columns added by earlier ones.
   */
  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
    Log.d("DBOpenHelper", "upgrading database from version: " + oldVersion
        + " to version: " + currentVersion); 
    
    // Recreates calendar_content and collection_item with the definitions onCreate uses; DROP VIEW
    // without IF EXISTS expects both views to be present.
    if (oldVersion < 2) {
      db.execSQL("DROP VIEW calendar_content");
      db.execSQL("DROP VIEW collection_item");
      db.execSQL("CREATE VIEW IF NOT EXISTS calendar_content AS " +
          "SELECT CI._id, CI.calendar_date, I.thumbnail_location, I.image_location, " +
          "I.background_color, CI.start_time, CI.end_time ," +
          "'ITEM' AS type, CI.item_id AS content_id " +
          "FROM calendar_item_b CI INNER JOIN item I ON I._id = CI.item_id " +
          "UNION ALL " +
          "SELECT CO._id, CO.calendar_date, O.thumbnail_location, O.image_location, O.background_color," +
          " CO.start_time, CO.end_time ," +
          "'OUTFIT' AS type, CO.look_id as content_id " +
          "FROM calendar_look_b CO INNER JOIN looks O ON O._id = CO.look_id ");
      db.execSQL("CREATE VIEW IF NOT EXISTS collection_item AS " +
          "SELECT IC.*, I.thumbnail_location, I.background_color from collection_item_b IC " +
          "INNER JOIN item I ON I._id = IC.item_id ");
    }
    // Only one row is read, with no ORDER BY, so whichever image path SQLite returns first decides
    // the prefix length removed from every path in both tables.
    if (oldVersion < 3) {
      // Cut the directory prefix of the first stored image from all stored image paths.
      Cursor imageLocations = db.query("item", new String[]{"image_location"}, null, null, null, null, null, "1");
      int indexToRemove = 0;
      if (imageLocations.moveToFirst()) {
        String firstImage = imageLocations.getString(0);
        String imageFileName = new File(firstImage).getName();
        // Prefix length is the full path minus the file name. Example: "/d/img.png" has length 10
        // and name "img.png" length 7, so indexToRemove is 3.
        indexToRemove = firstImage.length() - imageFileName.length();
      }
      imageLocations.close();
      // A path with no directory part, or no items at all, leaves indexToRemove at 0 and no row is
      // changed.
      if (indexToRemove > 0) {
        // SQLite's substr counts from 1, so starting at the prefix length keeps the last
        // separator: with index 3, "/d/img.png" becomes "/img.png". The same cut is applied to
        // item and look images and thumbnails.
        db.execSQL("UPDATE item SET image_location = substr(image_location, ? ) " +
            "WHERE image_location is not null", new String[] {String.valueOf(indexToRemove)});
        db.execSQL("UPDATE item SET thumbnail_location = substr(thumbnail_location, ? ) " +
            "WHERE thumbnail_location is not null", new String[] {String.valueOf(indexToRemove)});
        db.execSQL("UPDATE looks SET image_location = substr(image_location, ? ) " +
            "WHERE image_location is not null", new String[] {String.valueOf(indexToRemove)});
        db.execSQL("UPDATE looks SET thumbnail_location = substr(thumbnail_location, ? ) " +
            "WHERE thumbnail_location is not null", new String[] {String.valueOf(indexToRemove)});
      }
    }
    
    // All ids and colours are read into memory and the cursor closed before any update, so the
    // item table is not modified while the query is still being iterated.
    if (oldVersion < 4) {
      SparseArray<double[]> itemIdToLab = new SparseArray<double[]>();
      Cursor items = db.query("item", new String[] {"_id", "primary_color"}, null, null, null, null, null);
      while (items.moveToNext()) {
        int id = items.getInt(items.getColumnIndex("_id"));
        int color = items.getInt(items.getColumnIndex("primary_color"));
        itemIdToLab.put(id, ColorDistance.toLab(color));
      }
      items.close();
      ContentValues cv;
      for (int i = 0; i < itemIdToLab.size(); i++) {
        long itemId = itemIdToLab.keyAt(i);
        double[] lab = itemIdToLab.get((int) itemId);
        cv = new ContentValues(3);
        // The three components returned by ColorDistance.toLab are stored in color_hue,
        // color_saturation and color_value, in that index order.
        cv.put("color_hue", lab[0]);
        cv.put("color_saturation", lab[1]);
        cv.put("color_value", lab[2]);
        db.update("item", cv, "_id = ?", new String[] {String.valueOf(itemId)});
      }
    }
    
    if (oldVersion < 5) {
      db.execSQL("ALTER TABLE item ADD COLUMN notes");
    }
    
    // Existing rows get sort_order equal to their _id, so the current insertion order becomes the
    // display order.
    if (oldVersion < 6) {
      db.execSQL("ALTER TABLE parent_category ADD COLUMN sort_order INTEGER");
      db.execSQL("ALTER TABLE category ADD COLUMN sort_order INTEGER");
      db.execSQL("UPDATE parent_category set sort_order = _id");
      db.execSQL("UPDATE category set sort_order = _id");
      db.execSQL("CREATE TABLE IF NOT EXISTS parent_outfit_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "name TEXT, sort_order INTEGER)");
      db.execSQL("ALTER TABLE outfit_category ADD COLUMN parent_outfit_category_id INTEGER");
      db.execSQL("ALTER TABLE outfit_category ADD COLUMN sort_order INTEGER");
      // For older outfit categories, 100 minus _id gives the order: _id 1 becomes 99 and _id 3
      // becomes 97, so higher ids sort first in ascending order.
      db.execSQL("UPDATE outfit_category set sort_order = 100 - _id");
      int catSortOrder = 0;
      for (String season : ClosetConstants.SEASONS) {
        ContentValues values = new ContentValues();
        values.put("name", season);
        catSortOrder++;
        values.put("sort_order", catSortOrder);
        long parentCategoryID = db.insert("parent_outfit_category", null, values);
        // The first season takes over every outfit category that already existed; later seasons
        // each get a fresh set of occasions numbered from 1.
        if (catSortOrder == 1) {
          // The existing outfit categories all go under the first season.
          ContentValues cv = new ContentValues();
          cv.put("parent_outfit_category_id", parentCategoryID);
          db.update("outfit_category", cv, null, null);
        } else {
          int subcatSortOrder = 0;
          for (String occasion : ClosetConstants.OCCASIONS) {
            values = new ContentValues();
            values.put("name", occasion);
            values.put("parent_outfit_category_id", parentCategoryID);
            subcatSortOrder++;
            values.put("sort_order", subcatSortOrder);
            db.insert("outfit_category", null, values);
          }
        }
      }
    }
    
    // Both count views are dropped and rebuilt with the definitions onCreate uses, and
    // outfit_search is created if it is absent.
    if (oldVersion < 7) {
      db.execSQL("DROP VIEW category_count");
      db.execSQL("CREATE VIEW IF NOT EXISTS category_count AS SELECT CL.*, " + 
          "IT.thumbnail_location as icon_location FROM " + 
              "(SELECT count(I._id) as count, max(I._id) as item_id, C._id, C.category, C.parent_category_id," +
              "C.sort_order FROM category C LEFT JOIN item I ON I.category_id = C._id " + 
              "GROUP BY C._id, C.category, C.parent_category_id, C.sort_order ) " + 
         " CL LEFT JOIN item IT on IT._id = CL.item_id");
      db.execSQL("DROP VIEW outfit_category_count");
      db.execSQL("CREATE VIEW IF NOT EXISTS outfit_category_count AS SELECT CL.*, " + 
          "IT.thumbnail_location as icon_location FROM " + 
          "(SELECT count(I._id) as count, max(I._id) as outfit_id, C._id, C.name, C.parent_outfit_category_id," + 
          "C.sort_order FROM outfit_category C LEFT JOIN looks I ON I.outfit_category_id = C._id " + 
          "GROUP BY C._id, C.name, C.parent_outfit_category_id, C.sort_order ) " + 
           " CL LEFT JOIN looks IT on IT._id = CL.outfit_id");
      db.execSQL("CREATE VIEW IF NOT EXISTS outfit_search AS " +
          "SELECT I.*, C.parent_outfit_category_id, C.name as category_name, PC.name as " +
          "parent_category_name, C.sort_order as category_order, PC.sort_order as " +
          "parent_category_order from looks I " + 
          "LEFT JOIN outfit_category C ON C._id = I.outfit_category_id " +
          "LEFT JOIN parent_outfit_category PC ON PC._id = C.parent_outfit_category_id");
    }
    
    // Adds the item cost and look favourite columns, then rebuilds both search views and creates
    // the two statistics views as onCreate defines them.
    if (oldVersion < 8) {
      db.execSQL("ALTER TABLE item ADD COLUMN cost INTEGER");
      db.execSQL("ALTER TABLE looks ADD COLUMN is_favourite INTEGER");
      
      db.execSQL("DROP VIEW item_search");
      db.execSQL("CREATE VIEW IF NOT EXISTS item_search AS " +
          "SELECT I.*, C.parent_category_id, C.category as category_name, PC.parent_category as " +
          "parent_category_name, C.sort_order as category_order, PC.sort_order as " +
          "parent_category_order from item I " + 
          "LEFT JOIN category C ON C._id = I.category_id " +
          "LEFT JOIN parent_category PC ON C.parent_category_id = PC._id ");
      
      db.execSQL("DROP VIEW outfit_search");
      db.execSQL("CREATE VIEW IF NOT EXISTS outfit_search AS " +
          "SELECT I.*, C.parent_outfit_category_id, C.name as category_name, PC.name as " +
          "parent_category_name, C.sort_order as category_order, PC.sort_order as " +
          "parent_category_order from looks I " + 
          "LEFT JOIN outfit_category C ON C._id = I.outfit_category_id " +
          "LEFT JOIN parent_outfit_category PC ON PC._id = C.parent_outfit_category_id");
      
      db.execSQL("CREATE VIEW IF NOT EXISTS item_stats_detail AS " + 
          "select i._id, " +
                "        i.thumbnail_location, " +
                "        i.cost_decimal, " +
                "        i.background_color, " +
                "        i.caption, " +
                "        i.image_location, " +
                "        i.primary_color, " +
                "        coalesce(ic1.item_worn_count,0) + coalesce(oc1.item_worn_count, 0) as worn_count, " +
                "        (CASE when (ic1.item_worn_count is null AND oc1.item_worn_count is null) THEN (i.cost_decimal * 1.0)" +
               "        ELSE ((i.cost_decimal * 1.0) / ((coalesce(ic1.item_worn_count,0) + coalesce(oc1.item_worn_count, 0)) * 1.0))" +
               "        END) as cost_per_wear, " +
                "        coalesce(numo.outfit_count, 0) as outfit_count from item i left join " +
                "        (select count(ic._id) as item_worn_count, " +
                     "                ic.item_id " +
                "        from calendar_item_b ic " +
                "        group by ic.item_id " +
                "        ) ic1 on ic1.item_id = i._id left join " +
                "        (select count(oc._id) as item_worn_count, " +
                "                oi.item_id " +
                "        from calendar_look_b oc " +
                "        inner join item_look_b oi " +
                "        on oi.look_id = oc.look_id " +
                "        group by oi.item_id " +
                "        ) oc1 on oc1.item_id = i._id left join " +
                "        (select count(o.look_id) as outfit_count, " +
                "                o.item_id " +
                "        from item_look_b o " +
                "        group by o.item_id " +
                "        ) numo on numo.item_id = i._id ");
      
      db.execSQL("CREATE VIEW IF NOT EXISTS outfit_stats_detail AS " + 
          "select o._id, " +
                "        o.thumbnail_location, " +
                "        o.image_location, " +
                "        o.title, " +
                "        o.frame_width, " +
                "        o.frame_height, " +
                "        o.background_color, " +
                "        coalesce(oc1.outfit_worn_count, 0) as worn_count from looks o left join " +
                  "         (select count(oc._id) as outfit_worn_count, " +
                         "                oc.look_id " +
                    "        from calendar_look_b oc " +
                  "        group by oc.look_id) oc1 on oc1.look_id = o._id ");
    }
    // Drops and rebuilds both search views again with the onCreate definitions.
    if (oldVersion < 9) {
      db.execSQL("DROP VIEW item_search");
      db.execSQL("CREATE VIEW IF NOT EXISTS item_search AS " +
          "SELECT I.*, C.parent_category_id, C.category as category_name, PC.parent_category as " +
          "parent_category_name, C.sort_order as category_order, PC.sort_order as " +
          "parent_category_order from item I " + 
          "LEFT JOIN category C ON C._id = I.category_id " +
          "LEFT JOIN parent_category PC ON C.parent_category_id = PC._id ");
      
      db.execSQL("DROP VIEW outfit_search");
      db.execSQL("CREATE VIEW IF NOT EXISTS outfit_search AS " +
          "SELECT I.*, C.parent_outfit_category_id, C.name as category_name, PC.name as " +
          "parent_category_name, C.sort_order as category_order, PC.sort_order as " +
          "parent_category_order from looks I " + 
          "LEFT JOIN outfit_category C ON C._id = I.outfit_category_id " +
          "LEFT JOIN parent_outfit_category PC ON PC._id = C.parent_outfit_category_id");
    }
    // Copies each item's integer cost into the new cost_decimal column and sets laundry to 0 for
    // every existing item, then rebuilds item_stats_detail so it reads the new column.
    if (oldVersion < 10) {
      db.execSQL("ALTER TABLE item ADD COLUMN cost_decimal FLOAT");
      db.execSQL("ALTER TABLE item ADD COLUMN laundry INTEGER");
      db.execSQL("UPDATE item SET cost_decimal = cost, laundry = 0");
      db.execSQL("DROP VIEW item_stats_detail");
      db.execSQL("CREATE VIEW IF NOT EXISTS item_stats_detail AS " + 
          "select i._id, " +
                "        i.thumbnail_location, " +
                "        i.cost_decimal, " +
                "        i.background_color, " +
                "        i.caption, " +
                "        i.image_location, " +
                "        i.primary_color, " +
                "        coalesce(ic1.item_worn_count,0) + coalesce(oc1.item_worn_count, 0) as worn_count, " +
                "        (CASE when (ic1.item_worn_count is null AND oc1.item_worn_count is null) THEN (i.cost_decimal * 1.0)" +
               "        ELSE ((i.cost_decimal * 1.0) / ((coalesce(ic1.item_worn_count,0) + coalesce(oc1.item_worn_count, 0)) * 1.0))" +
               "        END) as cost_per_wear, " +
                "        coalesce(numo.outfit_count, 0) as outfit_count from item i left join " +
                "        (select count(ic._id) as item_worn_count, " +
                     "                ic.item_id " +
                "        from calendar_item_b ic " +
                "        group by ic.item_id " +
                "        ) ic1 on ic1.item_id = i._id left join " +
                "        (select count(oc._id) as item_worn_count, " +
                "                oi.item_id " +
                "        from calendar_look_b oc " +
                "        inner join item_look_b oi " +
                "        on oi.look_id = oc.look_id " +
                "        group by oi.item_id " +
                "        ) oc1 on oc1.item_id = i._id left join " +
                "        (select count(o.look_id) as outfit_count, " +
                "                o.item_id " +
                "        from item_look_b o " +
                "        group by o.item_id " +
                "        ) numo on numo.item_id = i._id ");
    }
    // Adds item uuid and purchase_date columns and the two tag tables, gives every existing item a
    // random UUID, and seeds the default tags.
    if (oldVersion < 11) {
      db.execSQL("ALTER TABLE item ADD COLUMN uuid TEXT");
      db.execSQL("ALTER TABLE item ADD COLUMN purchase_date INTEGER");
      db.execSQL("CREATE TABLE IF NOT EXISTS tag ( " +
            "  _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "  uuid TEXT, " +
            "  tag_text TEXT, " +
            "  sort_order INTEGER, " +
            "  version INTEGER, " +
            "  sync INTEGER, " +
            "  deleted INTEGER, " +
            "  tag_type TEXT, " +
            "  parent_uuid TEXT " +
            ")");
      db.execSQL("CREATE TABLE IF NOT EXISTS tag_items ( " +
            "  _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "  tag_uuid TEXT, " +
            "  item_uuid TEXT, " +
            "  item_type TEXT " +
            ")");
      // Ids are gathered into an array and the cursor closed before the UPDATE loop, so rows are
      // not changed while the cursor is still open.
      Cursor items = db.query("item", new String[] {"_id"}, null, null, null, null, null);
      int[] itemIds = new int[items.getCount()];
      int inc = 0;
      while (items.moveToNext()) {
        itemIds[inc++] = items.getInt(0);
      }
      items.close();
      for (int id : itemIds) {
        db.execSQL("UPDATE item SET uuid=? where _id=?", new Object[] {
          UUID.randomUUID().toString(), id
        });
      }
      insertDefaultTags(db);
    }
    // A database already at version 11 skips the block above, so this re-runs only the tag
    // seeding; because insertDefaultTags deletes before inserting, its built-in tags are replaced
    // rather than doubled.
    if (oldVersion == 11) {
      insertDefaultTags(db);
    }
    if (oldVersion < 13) {
      db.execSQL("UPDATE item set caption = CAST(primary_color as TEXT)");
    }
    // Unlike the version-11 step, this one fills in a random uuid only for items whose uuid is
    // still null and leaves existing uuids unchanged; it reads the ids first and closes the cursor
    // before updating.
    if (oldVersion < 14) {
      Cursor items = db.query("item", new String[] {"_id"}, "uuid is null", null, null, null, null);
      int[] itemIds = new int[items.getCount()];
      int inc = 0;
      while (items.moveToNext()) {
        itemIds[inc++] = items.getInt(0);
      }
      items.close();
      for (int id : itemIds) {
        db.execSQL("UPDATE item SET uuid=? where _id=?", new Object[] {
          UUID.randomUUID().toString(), id
        });
      }
    }
  }
}
