/*
 * Posts or updates one progress notification describing an image import, built from counts the
 * caller passes in on each call. The single INSTANCE is available, but the static method needs no
 * instance.
 */
package com.aldevel.app.yourcloset.image;

import android.content.Context;

import com.aldevel.app.freecloset.R;

/**
 * Shows the progress notification for importing images.
 */
public final class ImportNotifier {

    public static final ImportNotifier INSTANCE = new ImportNotifier();

    /**
     * A fixed id makes each call replace the same notification rather than stack new ones.
     */
    private static final int NOTIFICATION_ID = 100002;

    private ImportNotifier() {

    }

    /**
     * The text says "Imported" once max > 0 and current + failedCount == max, and otherwise
     * "Importing"; counts appear only when current > 0. For max 10, current 7, failed 3 it reads
     * "Imported 7 of 10 Images. Unable to import 3 images". When finished is true, the
     * notification is no longer ongoing and cancels when tapped.
     */
    public static void showImportNotification(Context context, String title, int max, int current, int failedCount, boolean finished) {
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, null).setSmallIcon(R.drawable.ic_yourcloset_notification).setProgress(max, current, false).setContentTitle(title).setContentText((max > 0 && max == current + failedCount ? "Imported" : "Importing") + (current > 0 ? " " + current + " of " + max : "") + " Images." + (failedCount > 0 ? " Unable to import " + failedCount + " images" : "")).setAutoCancel(finished).setOngoing(!finished);
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
