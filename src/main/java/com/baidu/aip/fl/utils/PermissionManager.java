/*
 * Requests the permissions listed in an activity's @RequestPermission annotation and closes that
 * activity with a toast if any of them is denied.
 */
package com.baidu.aip.fl.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionManager {
    private static final int REQUEST_CODE = 1002;
    /**
     * Kept from requestPermission for the result callback, so requestPermission must be called
     * first.
     */
    private Activity activity;

    public void requestPermission(Activity activity) {
        this.activity = activity;
        // Only the concrete activity class's own annotation counts, as RequestPermission is not
        // @Inherited; with none, nothing is requested.
        RequestPermission permission = activity.getClass().getAnnotation(RequestPermission.class);
        if (permission != null) {
            ActivityCompat.requestPermissions(activity, permission.value(), REQUEST_CODE);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty grantResults, as when the request is cancelled, leaves the activity open.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showToast(activity, "缺少相机或存储权限, 无法进行人脸识别");
                activity.finish();
                return;
            }
        }
    }
}
