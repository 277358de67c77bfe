/*
 * Reads a file or a stream fully into a byte array; APIService uses it for image files and for
 * HTTP answers.
 */
package com.baidu.aip.fl.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64RequestBody {
    public static byte[] readFile(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and closes the stream in finally, on
     * success or failure, so the caller hands over ownership of it.
     */
    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
