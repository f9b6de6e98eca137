/*
 * Reads a named column of the current row as a string or an int, and throws
 * IllegalArgumentException when the column is absent.
 */
package com.aldevel.app.yourcloset.query;

import android.database.Cursor;

public final class CursorHelper {
    public static final String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public static final int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }
}
