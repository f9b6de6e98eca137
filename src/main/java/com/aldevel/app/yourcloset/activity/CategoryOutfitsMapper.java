/*
 * Turns each cursor row of the category outfit query into an outfit through
 * OutfitQueries.fromCursor, using one shared stateless instance.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.OutfitQueries;

final class CategoryOutfitsMapper implements io.reactivex.functions.Function {
    public static final CategoryOutfitsMapper INSTANCE = new CategoryOutfitsMapper();

    @Override
    public final Object apply(Object obj) {
        Cursor cursor = (Cursor)obj;
        return OutfitQueries.fromCursor(cursor);
    }
}
