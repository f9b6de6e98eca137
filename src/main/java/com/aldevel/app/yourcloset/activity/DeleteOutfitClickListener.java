/*
 * Handles the confirm button of the delete-outfit dialog. It deletes the outfit through the
 * content resolver and shows a toast if that fails; otherwise it starts image deletion and closes
 * the pager.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.aldevel.app.yourcloset.model.Outfit;

final class DeleteOutfitClickListener implements DialogInterface.OnClickListener {
    final Outfit outfit;
    final ViewOutfitPagerActivity activity;

    DeleteOutfitClickListener(Outfit outfit,
            ViewOutfitPagerActivity activity) {
        this.outfit = outfit;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // Delete the outfit from the database.
        boolean result = Outfit.deleteOutfit(activity.getContentResolver(), outfit);
        if (!result) {
            Toast.makeText(activity.getBaseContext(), "Oops: something went wrong",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Image removal runs in the background with the activity as its context, and the
            // activity finishes right away without waiting for it.
            new DeleteOutfitsTask(activity).execute(outfit);
            activity.finish();
        }
    }
}
