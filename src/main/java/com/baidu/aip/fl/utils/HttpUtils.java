/*
 * Opens an unconnected HttpURLConnection for a URL string, typed as HttpsURLConnection for https;
 * callers then set the method and headers and connect. A malformed URL throws from the URL
 * constructor.
 */
package com.baidu.aip.fl.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {
  public static HttpURLConnection getUrlConnection(String urlString) throws IOException {
    URL url = new URL(urlString);
    HttpURLConnection urlConnection;
    if (url.getProtocol().toLowerCase().equals("https")) {
      // Uses the platform's default certificate and hostname verification
      urlConnection = (HttpsURLConnection) url.openConnection();
    } else {
      urlConnection = (HttpURLConnection) url.openConnection();
    }

    return urlConnection;
  }
}
