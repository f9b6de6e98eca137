package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;

/**
 * Implementation for when a user cancels a dialog
 */
final class NoOpDialogListener implements DialogInterface.OnClickListener {

    /**
     * Shared stateless instance; the dialog closes itself on the button press.
     */
    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int action) {}
}
