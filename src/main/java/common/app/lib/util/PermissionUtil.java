/*
 * Two-step runtime permission helper: requestPermissions asks only for the permissions not yet
 * held, and handlePermissionsResult, given the activity's result, runs the callback when all were
 * granted or shows message in a dialog otherwise.
 */
package common.app.lib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Passed both to the immediate callback and to the system request, so callers see one code
     * either way.
     */
    private static final int REQUEST_CODE = 1001;

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    public static void requestPermissions(Activity activity, String[] permissions, String message, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        // Everything already held: the callback runs at once, synchronously, and no system dialog
        // appears.
        if (missing.isEmpty()) {
            callback.onPermissionGranted(REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * requestCode is passed through unchecked; an empty grantResults contains no denial, so the
     * callback runs.
     */
    public static void handlePermissionsResult(Activity activity, int requestCode, String[] permissions, String message, int[] grantResults, PermissionCallback callback) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                return;
            }
        }
        callback.onPermissionGranted(requestCode);
    }
}
