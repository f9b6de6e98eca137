// Stand-in for EasyPermissions (pub.devrel:easypermissions): the only served release, 3.0.0, is
// androidx-based and no longer takes a framework android.app.Fragment host, which is what
// BackupPreferenceFragment (a framework PreferenceFragment) passes. Only the members the app calls
// are here; the work is done with the framework permission APIs.
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public class EasyPermissions {

    /**
     * Told which requested permissions were granted. The host calls it from its own
     * onRequestPermissionsResult.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);
    }

    /**
     * True when every permission is granted. Before Android 6.0 permissions are granted at install
     * time, so the answer is always true there.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions through the fragment, so the answer comes back to the fragment's
     * onRequestPermissionsResult under requestCode. When the system says a rationale should be
     * shown, the rationale is shown first and the request goes out only after OK; cancel ends it.
     */
    public static void requestPermissions(final Fragment host, String rationale,
                                          final int requestCode, final String... perms) {
        boolean shouldShowRationale = false;
        for (String perm : perms) {
            shouldShowRationale = shouldShowRationale || host.shouldShowRequestPermissionRationale(perm);
        }

        if (shouldShowRationale) {
            new AlertDialog.Builder(host.getActivity())
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            host.requestPermissions(perms, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else {
            host.requestPermissions(perms, requestCode);
        }
    }
}
