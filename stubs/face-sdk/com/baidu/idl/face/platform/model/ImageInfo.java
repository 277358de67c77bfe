/* Stand-in for the face SDK (the camera liveness device is not rebuilt): only the members that the app calls. */
package com.baidu.idl.face.platform.model;

public class ImageInfo {
    private final String base64;

    public ImageInfo(String base64) {
        this.base64 = base64;
    }

    public String getBase64() {
        return base64;
    }
}
