/*
 * Turns one query row into a closet item by casting the RxJava input to a Cursor and handing it to
 * ClosetItemQueries.fromCursor. GenerateOutfitActivity passes the shared INSTANCE to mapToList.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.ClosetItemQueries;

import kotlin.jvm.internal.Intrinsics;

final class CursorItemMapper implements io.reactivex.functions.Function {
    public static final CursorItemMapper INSTANCE = new CursorItemMapper();

    @Override
    public final Object apply(Object o) {
        Cursor cursor = (Cursor) o;
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        return ClosetItemQueries.fromCursor(cursor);
    }

}
