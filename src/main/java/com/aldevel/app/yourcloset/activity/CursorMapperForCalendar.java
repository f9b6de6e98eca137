/*
 * Turns each row cursor from the calendar-date item query into a closet item via
 * ClosetItemQueries.fromCursor, as one shared stateless mapper.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

final class CursorMapperForCalendar implements io.reactivex.functions.Function {
    public static final CursorMapperForCalendar INSTANCE = new CursorMapperForCalendar();

    @Override
    public final Object apply(Object cursor) {
        return ClosetItemQueries.fromCursor((Cursor) cursor);
    }
}
