/*
 * Dialog button listener that does nothing, shared as one instance, for example as the delete
 * dialog's negative button.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    public final void onClick(DialogInterface dialog, int id) {}
}
