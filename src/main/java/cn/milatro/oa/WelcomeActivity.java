/*
 * Start screen that asks for phone, location and storage permissions and, once they are granted,
 * opens MainActivity after a two-second delay. The start URL depends on whether a token is stored.
 * Duplicate launches are closed in onCreate before any permission request.
 */
package cn.milatro.oa;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import common.app.lib.util.PermissionUtil;

import cn.zhuliantech.ahbw.oa.R;

import io.onemore.h5.activity.MainActivity;

public class WelcomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * PermissionUtil calls this on grant, from the first request or the forwarded result; it runs
     * the application hook and then schedules the main screen.
     */
    private PermissionUtil.PermissionCallback permissionCallback = new PermissionUtil.PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            Log.i("Welcome", "PermissionGrant:" + requestCode);

            OaApplication.getInstance().onPermissionGranted();

            scheduleMainStart();
        }
    };

    private void scheduleMainStart() {
        // new Handler() binds to the calling thread's looper, and openMainActivity runs there 2000
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        }, 2000);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        String token = TokenStore.getToken(this);
        // No token opens login_url; a token such as abc opens portal_url followed by ?token=abc.
        intent.putExtra("url", TextUtils.isEmpty(token) ? getString(R.string.login_url) : getString(R.string.portal_url) + "?token=" + token);
        startActivity(intent);
        // Finishing removes this screen from the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Not being the task root while started from the launcher means a task is already running,
        // so this copy closes without asking for permissions.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // A relaunch that only brought an existing activity to the front also closes at once.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        PermissionUtil.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE},
                "程序运行需要使用存储/位置权限、电话权限确定本机设备ID以保证功能正常使用，请在设置中开启权限。", permissionCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same rationale text and callback as the first request.
        PermissionUtil.handlePermissionsResult(this, requestCode, permissions, "程序运行需要使用存储/位置权限、电话权限确定本机设备ID以保证功能正常使用，请在设置中开启权限。", grantResults, permissionCallback);
    }
}
