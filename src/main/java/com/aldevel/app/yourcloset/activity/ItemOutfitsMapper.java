package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.OutfitQueries;

/**
 * Maps each query result cursor to the outfit list for the item view.
 */
final class ItemOutfitsMapper<T, R> implements b.a.d.e {
    public static final ItemOutfitsMapper INSTANCE = new ItemOutfitsMapper();

    @Override
    public final Object a(Object obj) {
        Cursor cursor = (Cursor)obj;
        return OutfitQueries.fromCursor(cursor);
    }
}
