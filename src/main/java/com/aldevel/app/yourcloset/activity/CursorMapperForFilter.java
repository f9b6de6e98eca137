/*
 * Turns each row cursor from the filter item query into a closet item via
 * ClosetItemQueries.fromCursor, before the color narrowing in FilterItemsMapper.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

final class CursorMapperForFilter implements io.reactivex.functions.Function {

    public static final CursorMapperForFilter INSTANCE = new CursorMapperForFilter();

    @Override
    public final Object apply(Object cursor) {
        return ClosetItemQueries.fromCursor((Cursor) cursor);
    }
}
