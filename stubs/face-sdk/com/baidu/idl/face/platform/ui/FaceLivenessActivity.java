/* Stand-in for the face SDK (the camera liveness device is not rebuilt): only the members that the app calls. */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;

import java.util.HashMap;

/**
 * The liveness page without its camera: a run or test plays the device by calling onLivenessCompletion
 * with the captured images (keys a_b_&lt;quality&gt;).
 */
public class FaceLivenessActivity extends Activity {
    public static final String TAG = FaceLivenessActivity.class.getSimpleName();
    protected boolean mIsCompletion = false;

    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageMap,
                                     HashMap<String, ImageInfo> base64ImageCropMap,
                                     int currentLivenessCount) {
        if (status == FaceStatusNewEnum.OK) {
            mIsCompletion = true;
        }
    }
}
