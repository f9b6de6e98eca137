/*
 * Deletes the image files of the given outfits on a background thread through
 * ImageUtils.deleteOutfitImages, passing them as one list.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.Outfit;

import java.util.Arrays;

public final class DeleteOutfitsTask extends AsyncTask<Outfit, Void, Boolean> {
    private final Context context;

    public DeleteOutfitsTask(Context context) {
        this.context = context;
    }

    @Override
    public final Boolean doInBackground(Outfit... params) {
        // The varargs are copied into a fixed-size list, and true comes back whenever the deletion
        // call returns without throwing.
        ImageUtils.deleteOutfitImages(context, Arrays.asList(Arrays.copyOf(params, params.length)));
        return true;
    }
}
