/*
 * Reads the token cookie that WebView's CookieManager holds for the portal URL, returning null
 * when there are no cookies or none is named token.
 */
package cn.milatro.oa;

import android.content.Context;
import android.webkit.CookieManager;

import cn.zhuliantech.ahbw.oa.R;

/**
 * 门户网页登录后写入的 token cookie
 */
public class TokenStore {
    public static String getToken(Context context) {
        String cookies = CookieManager.getInstance().getCookie(context.getString(R.string.portal_url));
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // Limit 2 keeps any '=' inside the value: " token=a=b" trims and splits to "token"
                // and "a=b"; the first token pair wins.
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && "token".equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
