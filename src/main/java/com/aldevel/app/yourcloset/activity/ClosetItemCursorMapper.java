/*
 * Wraps ClosetItemQueries.fromCursor in the RxJava Function interface. It is kept as one shared,
 * stateless instance, so query streams can map rows without creating a new mapper each time.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

// Maps a query cursor to a ClosetItem
final class ClosetItemCursorMapper implements io.reactivex.functions.Function {
    public static final ClosetItemCursorMapper INSTANCE = new ClosetItemCursorMapper();

    @Override
    public final Object apply(Object value) {
        // The cast fails for any value that is not a Cursor.
        Cursor cursor = (Cursor) value;
        return ClosetItemQueries.fromCursor(cursor);
    }
}
