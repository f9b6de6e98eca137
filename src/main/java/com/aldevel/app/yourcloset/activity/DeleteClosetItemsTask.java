/*
 * Deletes the image files of the given closet items on a background thread through
 * ImageUtils.deleteItemImages.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;

import java.util.Arrays;

public final class DeleteClosetItemsTask extends AsyncTask<ClosetItem, Void, Boolean> {
    private final Context context;

    public DeleteClosetItemsTask(Context context) {
        this.context = context;
    }

    @Override
    public final Boolean doInBackground(ClosetItem... params) {
        // The varargs are copied into a fixed-size list; true comes back once the deletion call
        // returns.
        ImageUtils.deleteItemImages(context, Arrays.asList(Arrays.copyOf(params, params.length)));
        return true;
    }
}
