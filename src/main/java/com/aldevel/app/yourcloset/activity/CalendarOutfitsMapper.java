/*
 * Turns each cursor row of the calendar outfit query into an outfit through
 * OutfitQueries.fromCursor, using one shared stateless instance.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.OutfitQueries;

final class CalendarOutfitsMapper implements io.reactivex.functions.Function {
    public static final CalendarOutfitsMapper INSTANCE = new CalendarOutfitsMapper();

    @Override
    public final Object apply(Object obj) {
        Cursor cursor = (Cursor)obj;
        return OutfitQueries.fromCursor(cursor);
    }
}
