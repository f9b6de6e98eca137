package com.aldevel.app.yourcloset.image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens an e-mail draft to the developer: bug reports, feedback and error details. The context
 * passed is often a base context, not an Activity, so the intent then gets NEW_TASK.
 */
final public class ErrorReporter {
    static final String DEVELOPER_EMAIL = "developer@example.com";

    private ErrorReporter() {

    }

    public static void sendReport(Context context, String subject, String body) {
        sendEmail(context, subject, body);
    }

    public static void sendFeedback(Context context, String subject, String body) {
        sendEmail(context, subject, body);
    }

    public static void sendErrorEmail(Activity activity, String subject, String body) {
        sendEmail(activity, subject, body);
    }

    /**
     * The draft goes only to e-mail apps (mailto). The app version and device go below the text,
     * so the developer knows where a report comes from.
     */
    private static void sendEmail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + DEVELOPER_EMAIL));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{DEVELOPER_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + deviceInfo(context));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No e-mail app found", Toast.LENGTH_SHORT).show();
        }
    }

    private static String deviceInfo(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package is always installed; the version line stays empty otherwise.
        }
        return "App version: " + version + "\nAndroid: " + Build.VERSION.RELEASE + "\nDevice: "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
