/*
 * Turns each row cursor from the collection item query into a closet item via
 * ClosetItemQueries.fromCursor, as one shared stateless mapper.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

final class CursorMapperForCollection implements io.reactivex.functions.Function {
    public static final CursorMapperForCollection INSTANCE = new CursorMapperForCollection();

    @Override
    public final Object apply(Object cursor) {
        return ClosetItemQueries.fromCursor((Cursor) cursor);
    }
}
