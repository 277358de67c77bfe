/*
 * Holds a generated file's shareable Uri together with its filesystem path, as filled in by
 * FileProviderUtils.generateFile; both fields stay null until set.
 */
package com.baidu.aip.fl.utils;

import android.net.Uri;

public class FileProviderDescriptor {
    Uri fileUri;
    String path;

    public Uri getFileUri() {
        return fileUri;
    }

    public String getPath() {
        return path;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
