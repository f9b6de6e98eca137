package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

/**
 * Maps a collection query cursor to items; stateless, so one instance is shared.
 */
final class CursorMapperForCollection<T, R> implements b.a.d.e {
    public static final CursorMapperForCollection INSTANCE = new CursorMapperForCollection();

    @Override
    public final Object a(Object cursor) {
        return ClosetItemQueries.fromCursor((Cursor) cursor);
    }
}
