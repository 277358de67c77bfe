/*
 * Face API client kept as one lazily created instance: init sets the base URL from resources,
 * setGroupId the face group, and initAccessTokenWithAkSk fetches the token that reg and verify
 * then send. Every request is queued on one worker thread, so requests run one at a time in
 * submission order, and each listener is posted back to the main looper with the parsed result or
 * a FaceError. Calling reg right after initAccessTokenWithAkSk works because the token task stores
 * accessToken before the next task reads it.
 */
package com.baidu.aip.fl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.model.RegResult;

import cn.zhuliantech.ahbw.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 人脸 API 客户端: 请求按顺序在后台线程执行, 结果回到主线程
 */
public class APIService {
    private static APIService instance;

    /**
     * One worker: a slow request delays every request queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted here, so listeners may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must be set by init before any request, since call prefixes every path with it.
     */
    private String baseUrl;
    private String groupId;
    /**
     * Written by the token parser on the worker thread; volatile makes the stored token visible to
     * every thread that reads it.
     */
    private volatile AccessToken accessToken;

    /**
     * Turns a successful answer body into the listener's result; it runs on the worker thread, and
     * a JSONException it throws reaches the listener as NETWORK_ERROR.
     */
    private interface Parser<T> {
        T parse(String json) throws JSONException;
    }

    /**
     * Register and search answers are passed on whole; parsing them is left to the listener.
     */
    private static final Parser<RegResult> REG_RESULT = new Parser<RegResult>() {
        @Override
        public RegResult parse(String json) {
            return new RegResult(json);
        }
    };

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized APIService getInstance() {
        if (instance == null) {
            instance = new APIService();
        }
        return instance;
    }

    public void init(Context context) {
        baseUrl = context.getString(R.string.face_api_url);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Builds a token request with no body, so call sends no access_token; the parser stores the
     * token as a side effect before returning it. UTF-8 is always supported, so the encoding step
     * never throws here.
     */
    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) throws IOException {
        String path = "/oauth/2.0/token?grant_type=client_credentials&client_id=" + URLEncoder.encode(ak, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(sk, "UTF-8");
        request(path, null, listener, new Parser<AccessToken>() {
            @Override
            public AccessToken parse(String json) throws JSONException {
                // getString throws when access_token is missing, so the listener gets
                // NETWORK_ERROR and the previous token stays in place.
                accessToken = new AccessToken(new JSONObject(json).getString("access_token"));
                return accessToken;
            }
        });
    }

    /**
     * Reads the whole image file into memory, then asks the API to add uid with username to
     * groupId; setGroupId must run first.
     */
    public void reg(OnResultListener<RegResult> listener, File file, String uid, String username) throws IOException, JSONException {
        JSONObject body = image(file).put("group_id", groupId).put("user_id", uid).put("user_info", username);
        request("/rest/2.0/face/v3/faceset/user/add", body, listener, REG_RESULT);
    }

    /**
     * Searches the one group named by groupId for the face, narrowed to uid; the raw answer goes
     * to the listener.
     */
    public void verify(OnResultListener<RegResult> listener, File file, String uid) throws IOException, JSONException {
        JSONObject body = image(file).put("group_id_list", groupId).put("user_id", uid);
        request("/rest/2.0/face/v3/search", body, listener, REG_RESULT);
    }

    private JSONObject image(File file) throws IOException, JSONException {
        // NO_WRAP keeps the Base64 text on one line, as one JSON string value.
        String image = android.util.Base64.encodeToString(Base64RequestBody.readFile(file), android.util.Base64.NO_WRAP);
        return new JSONObject().put("image", image).put("image_type", "BASE64");
    }

    private <T> void request(final String path, final JSONObject body, final OnResultListener<T> listener, final Parser<T> parser) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both the HTTP call and parsing happen on the worker thread; only the
                    // listener call is posted to the main thread.
                    final T result = parser.parse(call(path, body));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });
                } catch (Exception e) {
                    // API errors keep their own code; anything else, such as an IOException from a
                    // refused connection or a JSONException from a malformed answer, becomes
                    // NETWORK_ERROR with the exception text.
                    final FaceError error = e instanceof FaceError ? (FaceError) e : new FaceError(FaceError.NETWORK_ERROR, e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * 有 body 时带 access_token POST JSON, 否则 GET; error_code 非 0 的应答成为 FaceError
     */
    private String call(String path, JSONObject body) throws IOException, JSONException, FaceError {
        String token = accessToken == null ? "" : accessToken.getAccessToken();
        // Only requests with a body get the access_token query; the token request has none.
        HttpURLConnection connection = HttpUtils.getUrlConnection(baseUrl + path + (body == null ? "" : "?access_token=" + token));
        if (body != null) {
            // setDoOutput makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // Closing the stream ends the body before the answer is read.
            out.close();
        }
        // getInputStream throws IOException for HTTP error statuses, which request reports as
        // NETWORK_ERROR.
        String json = new String(Base64RequestBody.read(connection.getInputStream()), "UTF-8");
        JSONObject answer = new JSONObject(json);
        // A missing error_code counts as 0; e.g. {"error_code":5,"error_msg":"x"} throws
        // FaceError(5, "x").
        if (answer.optInt("error_code") != 0) {
            throw new FaceError(answer.optInt("error_code"), answer.optString("error_msg"));
        }
        // Returns the raw text rather than answer, so each parser reads it anew.
        return json;
    }
}
