/*
 * Checked exception carrying a face API error_code and error_msg, or NETWORK_ERROR when the
 * failure was not an API answer.
 */
package com.baidu.aip.fl.exception;

public class FaceError extends Exception {
    public static final int NETWORK_ERROR = 10000;

    private final int errorCode;

    public FaceError(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
