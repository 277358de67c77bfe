/*
 * Shows the URL from the intent's "url" extra in a WebView with JavaScript on, exposes a bridge as
 * NativeBridge, and dispatches page calls by name to HandlerRegistry handlers on the UI thread.
 * When a launched page returns, the JavaScript string in its pageResult extra is run in the
 * WebView, which is how results reach the page's callbacks.
 */
package io.onemore.h5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.app.lib.manager.HandlerRegistry;
import common.app.lib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5 页面: WebView 加载 url, 页面通过 NativeBridge.call(name, params) 调用原生处理器
 */
public class MainActivity extends AppCompatActivity {
    private static String LOG_TAG = "MainActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "NativeBridge");
        setContentView(webView);

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode and resultCode are not checked: any returning intent whose pageResult is
        // like {callback:'onReg(...)'} drives the page.
        String pageResult = data == null ? null : data.getStringExtra("pageResult");
        if (pageResult == null) {
            return;
        }
        try {
            // The callback string is run as given; a pageResult without callback throws
            // JSONException and is only logged.
            webView.evaluateJavascript(new JSONObject(pageResult).getString("callback"), null);
        } catch (JSONException e) {
            LogUtil.error(LOG_TAG, "pageResult :" + e.toString());
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void call(final String name, final String params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HandlerRegistry.Handler handler = HandlerRegistry.getInstance().getHandler(name);
                    if (handler == null) {
                        LogUtil.error(LOG_TAG, "no handler :" + name);
                        return;
                    }
                    try {
                        // params must be JSON object text; org.json also takes unquoted keys and
                        // single quotes, as in {page:'x'}, and malformed text is logged and
                        // dropped.
                        handler.handle(MainActivity.this, new JSONObject(params));
                    } catch (JSONException e) {
                        LogUtil.error(LOG_TAG, "params :" + e.toString());
                    }
                }
            });
        }
    }
}
