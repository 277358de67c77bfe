/* Stand-in for the face SDK (the camera liveness device is not rebuilt): only the members that the app calls. */
package com.baidu.idl.face.platform;

import java.util.List;

/** The liveness thresholds; the camera device that would apply them is not rebuilt, so they are taken and dropped. */
public class FaceConfig {
    public void setLivenessTypeList(List<LivenessTypeEnum> livenessTypeList) {
    }

    public void setLivenessRandom(boolean livenessRandom) {
    }

    public void setBlurnessValue(float blurnessValue) {
    }

    public void setBrightnessValue(float brightnessValue) {
    }

    public void setHeadPitchValue(int headPitchValue) {
    }

    public void setHeadRollValue(int headRollValue) {
    }

    public void setHeadYawValue(int headYawValue) {
    }

    public void setMinFaceSize(int minFaceSize) {
    }

    public void setNotFaceValue(float notFaceValue) {
    }

    public void setOcclusionValue(float occlusionValue) {
    }
}
