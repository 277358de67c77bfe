/*
 * Char-array Base64 helpers over android.util.Base64: encode emits one unwrapped line, decode uses
 * the DEFAULT flags.
 */
package com.baidu.aip.fl.utils;

public class Base64 {
    public static char[] encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP).toCharArray();
    }

    public static byte[] decode(char[] data) {
        return android.util.Base64.decode(new String(data), android.util.Base64.DEFAULT);
    }
}
