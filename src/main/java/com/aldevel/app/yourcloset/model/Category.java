/*
 * Holds one category row, which is either a top-level category or a subcategory pointing at its
 * parent by id, plus static helpers that move a category under a new parent or swap the sort order
 * of two categories through the content provider. Each constructor overload fills a different
 * subset of fields, and unset fields stay 0 or null. toString picks the label a list shows and
 * treats -1 ids as the all-items entry.
 */
package com.aldevel.app.yourcloset.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.util.ArrayList;

/**
 * Category Model
 */
public class Category {

    /**
     * Mode codes that separate adding or editing a top-level category from adding or editing a
     * subcategory.
     */
    public static final int ADD_CATEGORY = 0;
    public static final int ADD_SUB_CATEGORY = 1;

    public static final int EDIT_CATEGORY = 2;
    public static final int EDIT_SUB_CATEGORY = 3;

    public int category_id;
    public String name;
    /**
     * swapOrder treats 0 as a top-level category, while toString and ClosetFilter treat -1 as the
     * all-items entry.
     */
    public int parentCategoryId;
    public int count;
    public int latestItemId;
    public String iconLocation;
    public int sortOrder;

    public Category parentCategory;

    public Category(int category_id, String name, int parentCategoryId) {
        this.category_id = category_id;
        this.name = name;
        this.parentCategoryId = parentCategoryId;
    }

    public Category(int category_id, String name, int parentCategoryId,int sortOrder) {
        this.category_id = category_id;
        this.name = name;
        this.parentCategoryId = parentCategoryId;
        this.sortOrder = sortOrder;
    }

    public Category(int category_id,String name,int parentCategoryId,int count, int latestItemId,String iconLocation)
    {
        this.category_id = category_id;
        this.name = name;
        this.parentCategoryId = parentCategoryId;
        this.count = count;
        this.latestItemId = latestItemId;
        this.iconLocation = iconLocation;
    }

    public Category(int category_id,String name,int parentCategoryId,int count, int latestItemId,String iconLocation,int sortOrder)
    {
        this.category_id = category_id;
        this.name = name;
        this.parentCategoryId = parentCategoryId;
        this.count = count;
        this.latestItemId = latestItemId;
        this.iconLocation = iconLocation;
        this.sortOrder = sortOrder;
    }
    public Category(int category_id, String name, int parentCategoryId, Category parentCategory) {
        this.category_id = category_id;
        this.name = name;
        this.parentCategoryId = parentCategoryId;
        this.parentCategory = parentCategory;
    }

    /**
     * Moves the category under newParentCatId with the given sort order. Returns true when a row
     * was updated.
     */
    public static boolean changeParent(ContentResolver contentResolver, Category item,int newParentCatId, int sortOrder)
    {
        ContentValues cv = new ContentValues();
        cv.put("parent_category_id", newParentCatId);
        cv.put("sort_order", sortOrder);
        // Matches on category_id, so an id with no row updates 0 rows and returns false.
        int updated = contentResolver.update(ClosetContentProvider.categoryUri,cv,"_id = ?",new String[]{item.category_id + ""});
        return updated > 0;
    }

    /**
     * Exchanges the two sort_order values in one batch and copies the swap onto both objects only
     * when the batch returns two results. Any exception returns false and leaves the objects
     * unchanged. Example: a at 2 and b at 5 end with a at 5 and b at 2. The URI is chosen from a
     * alone, so both categories must be at the same level.
     */
    public static boolean swapOrder(ContentResolver contentResolver,Category a, Category b) {
        Uri uri;
        if(a.parentCategoryId == 0){
            uri = ClosetContentProvider.parentCategoryUri;
        }else{
            uri = ClosetContentProvider.categoryUri;
        }

        // Both values are captured before either update is built, so the second update still
        // carries a's original order.
        int sortOrderA = a.sortOrder;
        int sortOrderB = b.sortOrder;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ContentProviderOperation op;
        ContentValues cv = new ContentValues();
        cv.put("sort_order", sortOrderB);
        op = ContentProviderOperation.newUpdate(uri)
                .withValues(cv)
                .withSelection("_id = ?",new String[]{""+a.category_id})
                .build();
        ops.add(op);

        ContentValues cv1 = new ContentValues();
        cv1.put("sort_order", sortOrderA);
        op = ContentProviderOperation.newUpdate(uri)
                .withValues(cv1)
                .withSelection("_id = ?",new String[]{""+b.category_id})
                .build();
        ops.add(op);

        try {
            ContentProviderResult[] r = contentResolver
                    .applyBatch("com.aldevel.app.freecloset.contentprovider", ops);

            if(r!= null && r.length == 2)
            {
                a.sortOrder = sortOrderB;
                b.sortOrder = sortOrderA;
                return true;
            }
        }catch (Exception e)
        {

        }

        return false;
    }

    @Override
    public String toString() {
        // The checks run in order, so parentCategoryId -1 wins over category_id -1. The
        // category_id -1 branch needs parentCategory set, as the four-argument constructor does.
        if(parentCategoryId == -1){
            return "All Items";
        }else{
            if(category_id == -1)
                return parentCategory.name;
            else
                return name;
        }
    }
}
