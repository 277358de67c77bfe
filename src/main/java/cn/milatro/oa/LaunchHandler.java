/*
 * Handler named "launch" that starts the activity class named by params.page for a result. Every
 * param, page included, is copied into the intent as a string extra.
 */
package cn.milatro.oa;

import android.app.Activity;
import android.content.Intent;

import common.app.lib.manager.HandlerRegistry;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * 打开 params.page 指定的原生页面, 其余参数 (callbackMethod, userId ...) 作为 extra 传入
 */
public class LaunchHandler implements HandlerRegistry.Handler {
    /**
     * Shared by every launch; MainActivity.onActivityResult does not check it, so any returning
     * intent with pageResult reaches the page.
     */
    public static final int REQUEST_CODE = 1;

    @Override
    public String getName() {
        return "launch";
    }

    @Override
    public void handle(Activity activity, JSONObject params) {
        Intent intent = new Intent();
        intent.setClassName(activity, params.optString("page"));
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString renders non-string values as text, e.g. a numeric userId 7 arrives as the
            // extra "7".
            intent.putExtra(key, params.optString(key));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
