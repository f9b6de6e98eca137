package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

/**
 * Maps a stats query cursor to items; stateless, so one instance is shared.
 */
final class CursorMapperForStats<T, R> implements b.a.d.e {
    public static final CursorMapperForStats INSTANCE = new CursorMapperForStats();

    @Override
    public final Object a(Object cursor) {
        return ClosetItemQueries.fromCursor((Cursor) cursor);
    }
}
