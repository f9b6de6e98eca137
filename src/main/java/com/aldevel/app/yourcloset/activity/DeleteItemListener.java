/*
 * Handles the confirm button of the delete dialog. It removes the item through the content
 * resolver. On success it runs DeleteClosetItemsTask on that item and closes the pager activity.
 * On failure it shows a toast and leaves the screen open.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.aldevel.app.yourcloset.model.ClosetItem;

/**
 * Implementation for deleting a ClosetItem from the device.
 */
final class DeleteItemListener implements DialogInterface.OnClickListener {

    /**
     * The item to delete
     */
    final ClosetItem item;

    final ViewItemPagerActivity activity;

    /**
     * Constructor
     *
     * @param item the ClosetItem to delete
     */
    DeleteItemListener(ClosetItem item, ViewItemPagerActivity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int action) {
        final boolean deleted = ClosetItem.deleteItem(activity.getContentResolver(), item);
        if (!deleted) {
            Toast.makeText(activity.getBaseContext(), "Oops: something went wrong", Toast.LENGTH_SHORT).show();
        } else {
            // Reached only when deleteItem returned true, so the task is never started for an item
            // whose row was not removed.
            new DeleteClosetItemsTask(activity).execute(new ClosetItem[]{item});
            activity.finish();
        }
    }
}
