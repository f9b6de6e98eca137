package com.aldevel.app.yourcloset.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Sends the user to this app's system settings page, where a permission denied for good can be
 * granted again.
 */
final public class PermissionUtils {

    private PermissionUtils() {

    }

    /**
     * NEW_TASK is needed because the context passed is a base context, not an Activity.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
