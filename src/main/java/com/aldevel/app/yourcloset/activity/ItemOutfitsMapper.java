/*
 * Turns each cursor row of the item outfit query into an outfit through OutfitQueries.fromCursor,
 * using one shared stateless instance.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.OutfitQueries;

final class ItemOutfitsMapper implements io.reactivex.functions.Function {
    public static final ItemOutfitsMapper INSTANCE = new ItemOutfitsMapper();

    @Override
    public final Object apply(Object obj) {
        Cursor cursor = (Cursor)obj;
        return OutfitQueries.fromCursor(cursor);
    }
}
