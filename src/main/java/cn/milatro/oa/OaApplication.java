/*
 * Application entry point that, in a process whose name it can resolve, initializes the face SDK
 * with the license from AppConfig. It then sets up APIService with the group id and an access
 * token request, and registers a LaunchHandler. It also holds the static instance returned by
 * getInstance and the static livenessTypes list that FaceLivenessExpActivity fills and reads.
 */
package cn.milatro.oa;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import base.app.core.BaseApplication;

import common.app.lib.manager.HandlerRegistry;
import common.app.lib.util.LogUtil;

import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.utils.APIService;
import com.baidu.aip.fl.utils.OnResultListener;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OaApplication extends BaseApplication {
    /**
     * Set in onCreate only after the process name resolves; until then, or if it never does,
     * getInstance returns null.
     */
    private static OaApplication instance;
    private static String LOG_TAG = "OaApplication";
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread the token
     * callback arrives on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared across activity launches; FaceLivenessExpActivity clears and refills it in its
     * onCreate before picking an action.
     */
    public static List<LivenessTypeEnum> livenessTypes = new ArrayList<>();

    /**
     * Scans the running processes for the given pid and returns its process name; the app label
     * lookup only feeds the debug log. A failure for one process is logged and the scan goes on,
     * and no match returns null.
     */
    private String getProcessNameByPid(int pid) {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = am.getRunningAppProcesses().iterator();
        PackageManager pm = this.getPackageManager();

        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo processInfo = iterator.next();

            try {
                if (processInfo.pid == pid) {
                    CharSequence applabel = pm.getApplicationLabel(pm.getApplicationInfo(processInfo.processName, PackageManager.GET_META_DATA));
                    LogUtil.debug(LOG_TAG, "Id: " + processInfo.pid + " ProcessName: " + processInfo.processName + "  Label: " + applabel.toString());
                    return processInfo.processName;
                }
            } catch (Exception e) {
                LogUtil.error(LOG_TAG, "getAppName :" + e.toString());
            }
        }

        return null;
    }

    /**
     * Empty hook that WelcomeActivity calls once its permissions are granted.
     */
    public void onPermissionGranted() {
    }

    private void initFaceSdk() {

        // Both callbacks only log, so a failed init is not reported further and onCreate carries
        // on.
        FaceSDKManager.getInstance().initialize(this, AppConfig.licenseId, AppConfig.licenseFileName, new IInitCallback() {
            @Override
            public void initSuccess() {
                Log.e(LOG_TAG, "初始化成功");
            }

            @Override
            public void initFailure(final int errCode, final String errMsg) {
                Log.e(LOG_TAG, "初始化失败 = " + errCode + " " + errMsg);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A null or empty name makes onCreate return early, skipping the instance, the SDK and API
        // setup, and the handler registration.
        String processName = getProcessNameByPid(android.os.Process.myPid());
        if (processName == null || "".equals(processName)) {
            return;
        }

        instance = this;
        try {
            initFaceSdk();
            // APIService is initialized and given the group id before the token request; the token
            // result is only logged.
            APIService.getInstance().init(this);
            APIService.getInstance().setGroupId(AppConfig.groupId);
            APIService.getInstance().initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
                @Override
                public void onResult(AccessToken result) {
                    Log.i("wtf", "AccessToken received");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(FaceError error) {
                    Log.e("xx", "AccessTokenError:" + error);
                    error.printStackTrace();
                }
            }, this, AppConfig.apiKey, AppConfig.secretKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sits outside the try, so the handler is registered even if SDK or API setup throws.
        HandlerRegistry.getInstance().register(new LaunchHandler());
    }

    public static OaApplication getInstance() {
        return instance;
    }
}
