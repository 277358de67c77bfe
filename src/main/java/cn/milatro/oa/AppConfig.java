/*
 * Public static, non-final face SDK and face API settings; the tests start their face API server
 * with apiKey and secretKey and expect groupId back in search answers.
 */
package cn.milatro.oa;

/**
 * 人脸 SDK 与人脸 API 的配置 (占位值, 请换成自己申请的)
 */
public class AppConfig {
    public static String licenseId = "your-license-id";
    public static String licenseFileName = "idl-license.face-android";
    public static String groupId = "oa";
    public static String apiKey = "your-api-key";
    public static String secretKey = "your-secret-key";
}
