/*
 * Dialog button handler that opens this app's system settings page, using the base context of the
 * replace-image screen it is built with.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;

import com.aldevel.app.yourcloset.image.PermissionUtils;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final ReplaceImageActivity activity;

    OpenSettingsClickListener(ReplaceImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        PermissionUtils.openAppSettings(activity.getBaseContext());
    }
}
