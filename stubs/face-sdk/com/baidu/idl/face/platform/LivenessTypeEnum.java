/* Stand-in for the face SDK (the camera liveness device is not rebuilt): only the members that the app calls. */
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye, Mouth, HeadUp, HeadDown, HeadLeft, HeadRight
}
