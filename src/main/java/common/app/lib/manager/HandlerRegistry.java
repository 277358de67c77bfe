/*
 * Process-wide, eagerly created map from handler name to handler; page JavaScript reaches a
 * handler by name through MainActivity's bridge.
 */
package common.app.lib.manager;

import android.app.Activity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生处理器注册表, H5 页面按名称调用
 */
public class HandlerRegistry {
    private static final HandlerRegistry instance = new HandlerRegistry();
    private final Map<String, Handler> handlers = new HashMap<>();

    public interface Handler {
        String getName();

        void handle(Activity activity, JSONObject params);
    }

    public static HandlerRegistry getInstance() {
        return instance;
    }

    public void register(Handler handler) {
        // Keyed by getName(), so registering a second handler with the same name replaces the
        // first.
        handlers.put(handler.getName(), handler);
    }

    public Handler getHandler(String name) {
        // Null for unknown names, which MainActivity logs and ignores.
        return handlers.get(name);
    }
}
