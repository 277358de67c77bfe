/*
 * APIService calls exactly one of these per request, on the main thread.
 */
package com.baidu.aip.fl.utils;

import com.baidu.aip.fl.exception.FaceError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(FaceError error);
}
