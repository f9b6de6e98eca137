/*
 * Base adapter that drives a RecyclerView from a Cursor. swapCursor installs the data, and
 * onBindViewHolder moves the cursor to each position before handing it to the subclass's
 * bindCursorRow. A DataSetObserver registered on the current cursor sets dataValid and refreshes
 * the list when the cursor's data changes or is invalidated. While dataValid is false or no cursor
 * is held, the list reports zero rows.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows are read from a Cursor.
 **/
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private DataSetObserver observer;
    private Context context;
    private Cursor cursor;
    private int idColumn;
    boolean dataValid;

    /**
     * No cursor is held while this runs, so dataValid starts false, idColumn starts at -1 and no
     * observer is registered. Rows appear only after swapCursor supplies a cursor.
     */
    public CursorRecyclerAdapter(final Context context) {
        super();
        final boolean isCursorValid = cursor != null;

        this.context = context;
        this.cursor = null;
        this.dataValid = isCursorValid;
        this.idColumn = dataValid ? cursor.getColumnIndex(BaseColumns._ID) : -1;
        // set an observer
        this.observer = new CursorDataSetObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public final int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        }
        else {
            return 0;
        }
    }

    @Override
    public final long getItemId(int position) {
        // moveToPosition fails for out-of-range positions. Any failed check returns id 0.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }


    /**
     * Swap in a new Cursor, returning the old Cursor, or null if the same
     * Cursor is passed in. The returned old Cursor is <em>not</em> closed.
     */
    public final Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }

        final Cursor oldCursor = cursor;
        // The observer moves with the cursor, so only the current cursor can change dataValid.
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            // The new cursor must have an _id column, or getColumnIndexOrThrow throws
            // IllegalArgumentException.
            idColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
            notifyDataSetChanged();
        } else {
            // A null cursor empties the list.
            idColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    public abstract void bindCursorRow(VH viewHolder, Cursor cursor);

    @Override
    public final void onBindViewHolder(VH viewHolder, int pos)
    {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is repositioned on every bind, because bindCursorRow reads whatever row the
        // cursor currently points at.
        if (!cursor.moveToPosition(pos)) {
            throw new IllegalStateException("couldn't move cursor to position " + pos);
        }
        bindCursorRow(viewHolder, cursor);
    }

    private final class CursorDataSetObserver extends DataSetObserver {
        /**
         * The cursor calls these callbacks. Both only set dataValid and redraw, and leave the
         * cursor itself in place.
         */
        @Override public final void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override public final void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
