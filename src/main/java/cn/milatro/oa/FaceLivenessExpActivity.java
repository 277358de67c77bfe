/*
 * Runs one random liveness action through the face SDK's capture screen. It then verifies the best
 * captured frame against a user on the server and hands a callback string back to the caller.
 * onCreate fills the shared OaApplication.livenessTypes list and configureFaceConfig picks one
 * action from it. The inherited capture flow reports through onLivenessCompletion, and verifyFace
 * turns the top-ranked frame into a downsized temp JPEG that APIService.verify uploads with
 * userId. Every path that sets a result stores it under the pageResult extra with RESULT_OK and
 * finishes the activity.
 */
package cn.milatro.oa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.RegResult;
import com.baidu.aip.fl.utils.APIService;
import com.baidu.aip.fl.utils.Base64RequestBody;
import com.baidu.aip.fl.utils.ImageUtil;
import com.baidu.aip.fl.utils.OnResultListener;
import com.baidu.aip.fl.utils.PermissionManager;
import com.baidu.aip.fl.utils.RequestPermission;
import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.baidu.idl.face.platform.utils.Base64Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测示例类
 */
@RequestPermission({Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE})
public class FaceLivenessExpActivity extends FaceLivenessActivity {
    // Created in onCreate; onRequestPermissionsResult forwards grant results to it, so it must
    // exist before any result arrives.
    private PermissionManager permissionManager;
    // Name read from the callbackMethod extra and written at the front of every pageResult
    // callback expression.
    private String callbackMethod;
    // Falls back to F0000 in onCreate when the extra is missing, so verify never gets a null id.
    private String userId;

    // Removes the temporary upload file; a null or already-missing file is ignored and the delete
    // result is not checked.
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private void configureFaceConfig() {
        FaceConfig faceConfig = FaceSDKManager.getInstance().getFaceConfig();
        List<LivenessTypeEnum> chooseTypes = new ArrayList<LivenessTypeEnum>();
        Random rand = new Random();
        // rand.nextInt(6) yields 0 to 5, which covers exactly the six entries onCreate puts in the
        // shared list, so this must run after that list is filled.
        chooseTypes.add(OaApplication.livenessTypes.get(rand.nextInt(6)));
        faceConfig.setLivenessTypeList(chooseTypes);
        // Random order is off because the list already holds the single random pick.
        faceConfig.setLivenessRandom(false);
        // The values from here on are fixed quality thresholds, and the edited config is written
        // back so the capture screen uses them.
        faceConfig.setBlurnessValue(0.7f);
        faceConfig.setBrightnessValue(82.0f);
        faceConfig.setHeadPitchValue(8);
        faceConfig.setHeadRollValue(8);
        faceConfig.setHeadYawValue(8);
        faceConfig.setMinFaceSize(200);
        faceConfig.setNotFaceValue(0.6f);
        faceConfig.setOcclusionValue(0.5f);
        FaceSDKManager.getInstance().setFaceConfig(faceConfig);
    }

    public void verifyFace(HashMap<String, ImageInfo> images) {
        // A null or empty map returns without setting a result or finishing, which leaves the
        // capture screen open.
        if (images == null || images.size() == 0) {
            return;
        }

        List<Map.Entry<String, ImageInfo>> lstImages = new ArrayList<>(images.entrySet());
        // Sorts frames by the number after the second underscore in each key, largest first; for
        // keys x_y_0.92 and x_y_0.87 the 0.92 entry ends up at index 0. Every key needs at least
        // three underscore-separated parts with a numeric third one, or the comparator throws, and
        // since this runs before the try block the exception leaves verifyFace.
        Collections.sort(lstImages, new Comparator<Map.Entry<String, ImageInfo>>() {
            @Override
            public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                String[] tmps = o1.getKey().split("_");
                Float f1 = Float.valueOf(tmps[2]);

                tmps = o2.getKey().split("_");
                Float f2 = Float.valueOf(tmps[2]);
                return f2.compareTo(f1);
            }
        });

        // Only the top-ranked frame is decoded; RGB_565 stores two bytes per pixel instead of
        // four, halving the bitmap's memory.
        byte[] decoded = Base64Utils.decode(lstImages.get(0).getValue().getBase64(), Base64.NO_WRAP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length, options);

        try {
            // 上传文件前先压缩图片
            final File imageFile = File.createTempFile("face", ".jpg");
            // ImageUtil.resize writes the bitmap into the temp file with 300, 300 and quality 80.
            // The file is then read back, so the Base64 handed to the caller is built from that
            // file.
            ImageUtil.resize(bmp, imageFile, 300, 300, 80);

            byte[] image = Base64RequestBody.readFile(imageFile);
            // NO_WRAP keeps the encoded image free of line breaks, so it sits on one line inside
            // the callback string.
            final String mBase64 = new String(Base64.encode(image, Base64.NO_WRAP));
            APIService.getInstance().verify(new OnResultListener<RegResult>() {
                /**
                 * 用户验证成功后回调示例
                 */
                @Override
                public void onResult(RegResult result) {
                    // The temp file is deleted first, before any early return in this callback.
                    deleteFile(imageFile);
                    // A null result only shows a toast and finishes without setResult, so the
                    // caller gets the platform default RESULT_CANCELED with no data.
                    if (result == null) {
                        Toast.makeText(FaceLivenessExpActivity.this, "人脸识别失败", Toast.LENGTH_SHORT).show();
                    } else {
                        String res = result.getJsonRes();
                        Log.d(TAG, "res is:" + res);
                        // An empty response returns before finish, so the activity stays open and
                        // no result is set.
                        if (TextUtils.isEmpty(res)) {
                            return;
                        }
                        // score starts at 0 and keeps the highest score found in user_list. A
                        // missing result object or a JSON error leaves it at 0, which lands in the
                        // failure branch.
                        double score = 0.0;
                        JSONArray user_list = null;
                        try {
                            JSONObject resJson = new JSONObject(res);
                            JSONObject groupResult = resJson.optJSONObject("result");
                            if (groupResult != null) {
                                user_list = groupResult.getJSONArray("user_list");

                                int len = user_list.length();
                                for (int i = 0; i < len; ++i) {
                                    JSONObject user = (JSONObject) user_list.get(i);
                                    if (user != null) {
                                        double tmp = user.getDouble("score");
                                        if (tmp > score) {
                                            score = tmp;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Passes only when the best score is above 70, so 85.3 passes and 70.0
                        // fails. Reaching this branch means user_list was parsed, so its JSON text
                        // goes into the callback.
                        if (score > 70) {
                            Log.d(TAG, "onResult ok");

                            Intent intent=new Intent();
                            Bundle bundle=new Bundle();
                            // With callbackMethod onFace this builds
                            // {callback:'onFace(true,\'[...]\',\'<base64>\')'}; each doubled
                            // backslash in the Java literal becomes one backslash before an inner
                            // quote.
                            bundle.putString("pageResult", "{callback:'" + callbackMethod + "(true,\\'" + user_list + "\\',\\'" + mBase64+ "\\')'}");
                            intent.putExtras(bundle);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            Log.d(TAG, "onResult fail");

                            Intent intent=new Intent();
                            Bundle bundle=new Bundle();
                            // The failure result still carries the uploaded image, but with an
                            // empty user list.
                            bundle.putString("pageResult", "{callback:'" + callbackMethod + "(false,\\'[]\\',\\'" + mBase64+ "\\')'}");
                            intent.putExtras(bundle);
                            setResult(Activity.RESULT_OK, intent);
                        }

                    }

                    // Reached after both score branches and after a null result, but not after the
                    // empty-response return.
                    FaceLivenessExpActivity.this.finish();
                }

                /**
                 * 用户验证出错后回调示例
                 */
                @Override
                public void onError(FaceError error) {
                    deleteFile(imageFile);
                    // Error code 216611 gets the same false callback with the image as a low
                    // score. Network and other errors only toast and finish without setting a
                    // result.
                    if (error.getErrorCode() == 216611) {
                        Intent intent=new Intent();
                        Bundle bundle=new Bundle();
                        bundle.putString("pageResult", "{callback:'" + callbackMethod + "(false,\\'[]\\',\\'" + mBase64+ "\\')'}");
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                    } else if (error.getErrorCode() == FaceError.NETWORK_ERROR) {
                        Toast.makeText(FaceLivenessExpActivity.this, "人脸校验不通过,请检查网络后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FaceLivenessExpActivity.this, "人脸校验不通过", Toast.LENGTH_SHORT).show();
                    }
                    FaceLivenessExpActivity.this.finish();
                }
            }, imageFile, userId);
        } catch (Exception e) {
            // Failures creating, resizing or reading the temp file end with a false callback whose
            // image slot is empty.
            Intent intent=new Intent();
            Bundle bundle=new Bundle();
            bundle.putString("pageResult", "{callback:'" + callbackMethod + "(false,\\'[]\\',\\'\\')'}");
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the action list and config are built.
        callbackMethod = getIntent().getStringExtra("callbackMethod");
        userId = getIntent().getStringExtra("userId");
        String upgradeUrl = getIntent().getStringExtra("upgradeUrl");

        if (userId == null) {
            userId = "F0000";
        }

        // The list is static and shared across launches, so it is cleared first; otherwise every
        // launch would append six more entries.
        OaApplication.livenessTypes.clear();
        OaApplication.livenessTypes.add(LivenessTypeEnum.Eye);
        OaApplication.livenessTypes.add(LivenessTypeEnum.Mouth);
        OaApplication.livenessTypes.add(LivenessTypeEnum.HeadUp);
        OaApplication.livenessTypes.add(LivenessTypeEnum.HeadDown);
        OaApplication.livenessTypes.add(LivenessTypeEnum.HeadLeft);
        OaApplication.livenessTypes.add(LivenessTypeEnum.HeadRight);

        // Must follow the list fill, since configureFaceConfig indexes into it.
        configureFaceConfig();

        // 请求权限
        permissionManager = new PermissionManager();
        // Grant results come back through onRequestPermissionsResult, which forwards them to this
        // manager.
        permissionManager.requestPermission(this);
    }

    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageMap,
                                     HashMap<String, ImageInfo> base64ImageCropMap,
                                     int currentLivenessCount) {
        // The superclass handles the completion first. Verification starts only when status is OK
        // and the inherited mIsCompletion flag is set, and it uses the full-frame map, not the
        // crop map.
        super.onLivenessCompletion(status, message, base64ImageMap, base64ImageCropMap,
                currentLivenessCount);

        Log.d("wtf", "活体检测结果->" + status);
        if (status == FaceStatusNewEnum.OK && mIsCompletion) {
            verifyFace(base64ImageMap);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the grant results to the PermissionManager created in onCreate.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 系统授权管理
        permissionManager.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
