/*
 * Gates screens behind one static flag shared by the whole process: requireAccess passes while the
 * flag is set, and otherwise opens LockActivity and returns false, so callers should stop when it
 * does.
 */
package com.aldevel.app.yourcloset.image;

import android.content.Context;
import android.content.Intent;

import com.aldevel.app.yourcloset.activity.LockActivity;

final public class AccessGuard {
    private static boolean allowed = true;

    public static void allow() {
        allowed = true;
    }

    public static boolean requireAccess(Context context) {
        if (!allowed) {
            Intent intent = new Intent(context, LockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    public static boolean isAllowed() {
        return allowed;
    }
}
