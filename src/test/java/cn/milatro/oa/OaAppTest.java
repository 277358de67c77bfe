/*
 * Drives the app under Robolectric against a local face API server: launcher start, the WebView
 * bridge, face register and verify, permission denials and API failures. Face pages are run by
 * handing them a liveness result with two test JPEGs and idling the main looper until they finish,
 * and their pageResult is checked as the JavaScript callback the H5 page would receive. Tests that
 * stop the shared server restart it in finally, so later tests find it on the same port.
 */
package cn.milatro.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;

import com.sun.net.httpserver.HttpServer;

import common.app.lib.manager.HandlerRegistry;

import cn.zhuliantech.ahbw.oa.R;

import faceapi.FaceApiServer;

import io.onemore.h5.activity.MainActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app from its start, with the face API stand-in of stubs/ on the port of R.string.face_api_url. */
@RunWith(RobolectricTestRunner.class)
public class OaAppTest {
    /**
     * Both FaceApiServer and the raw HttpServer bind this port, so one must stop before the other
     * starts.
     */
    private static final int FACE_API_PORT = 8090;
    /**
     * Two 64x64 JPEGs in Base64, mirror images of each other, so showsFace can tell them apart by
     * one pixel.
     */
    private static final String FACE = jpeg(Color.BLACK, Color.WHITE), OTHER_FACE = jpeg(Color.WHITE, Color.BLACK);
    /**
     * The Base64 alphabet, matching the image argument of a callback.
     */
    private static final String IMAGE = "[A-Za-z0-9+/=]+";
    private static FaceApiServer server;

    @BeforeClass
    public static void startFaceApi() throws Exception {
        server = new FaceApiServer(FACE_API_PORT, AppConfig.apiKey, AppConfig.secretKey);
    }

    @AfterClass
    public static void stopFaceApi() {
        server.stop();
    }

    /** The app as a person goes through it: launcher, H5 page, register and verify a face. */
    @Test
    public void startFromLauncher() throws Exception {
        // The launch handler must already be registered by app start-up, since the test never
        // registers it.
        assertTrue(HandlerRegistry.getInstance().getHandler("launch") instanceof LaunchHandler);

        // welcome(true) returns once the welcome page has finished; the activity it started is the
        // H5 page.
        Intent h5 = shadowOf(welcome(true)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), h5.getComponent().getClassName());
        MainActivity page = Robolectric.buildActivity(MainActivity.class, h5).setup().get();
        // MainActivity set the WebView itself as content, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getString(R.string.login_url), shadowOf(webView).getLastLoadedUrl());
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");

        // Registers u1 with FACE; the callback must be onReg(true, the answer JSON with error_code
        // 0, an image).
        bridge.call("launch", "{page:'cn.milatro.oa.RegFaceLivenessExpActivity',callbackMethod:'onReg',userId:'u1'}");
        String reg = pageResult(page, FACE);
        assertTrue(reg, reg.matches("onReg\\(true,'\\{\"error_code\":0,.*\\}','" + IMAGE + "'\\)"));
        // Confirms the callback was run in the WebView, not merely returned.
        assertEquals(reg, shadowOf(webView).getLastEvaluatedJavascript());
        // The image sent back must be the entry under the 0.9 key, here FACE.
        assertTrue(showsFace(reg));

        // Verifies the same user and face; the second argument is a JSON array whose first entry
        // is u1 in group oa, AppConfig.groupId.
        bridge.call("launch", "{page:'cn.milatro.oa.FaceLivenessExpActivity',callbackMethod:'onVerify',userId:'u1'}");
        String verify = pageResult(page, FACE);
        assertTrue(verify, verify.matches("onVerify\\(true,'\\[\\{\"group_id\":\"oa\",\"user_id\":\"u1\".*\\}\\]','" + IMAGE + "'\\)"));
        assertTrue(showsFace(verify));
    }

    @Test
    public void welcomeOpensThePortalWithTheStoredToken() {
        // The same cookie TokenStore.getToken reads for portal_url.
        CookieManager.getInstance().setCookie(RuntimeEnvironment.getApplication().getString(R.string.portal_url), "token=T1");
        Intent h5 = shadowOf(welcome(true)).getNextStartedActivity();
        // The stored token is appended to the portal URL as a token query parameter.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.portal_url) + "?token=T1", h5.getStringExtra("url"));
    }

    @Test
    public void welcomeTellsWhyWhenPermissionsAreDenied() {
        // Without grants the welcome page must still be open after 2 s.
        WelcomeActivity welcome = welcome(false);
        shadowOf(welcome).getNextStartedActivity();   // the system's permission page
        deny(welcome);
        // Runs 3 s of main-looper time before looking for the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The denial dialog's message starts with the page's explanation text, and no H5 page is
        // started.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("程序运行需要"));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aSecondLauncherStartClosesAtOnce() {
        ActivityController<WelcomeActivity> second = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Marked as not the task root before onCreate, as a second launcher start would be; the
        // page must be finishing right after create.
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
    }

    @Test
    public void aFacePageWithoutTheCameraClosesWithAToast() {
        // setup runs the page through onResume, by which time it has asked for its permissions;
        // deny answers that request.
        FaceLivenessExpActivity facePage = Robolectric.buildActivity(FaceLivenessExpActivity.class).setup().get();
        deny(facePage);
        assertTrue(facePage.isFinishing());
        // The same text PermissionManager.onRequestPermissionResult shows before finishing the
        // page.
        assertEquals("缺少相机或存储权限, 无法进行人脸识别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyFailsForAnotherFaceAndForAnUnknownUser() throws Exception {
        // Registers u2 with FACE, then verifies u2 with the mirrored face and an unregistered user
        // with FACE; both must give false with an empty list.
        assertTrue(play(RegFaceLivenessExpActivity.class, "u2", FACE).startsWith("cb(true,"));
        assertTrue(play(FaceLivenessExpActivity.class, "u2", OTHER_FACE).matches("cb\\(false,'\\[\\]','" + IMAGE + "'\\)"));
        assertTrue(play(FaceLivenessExpActivity.class, "nobody", FACE).matches("cb\\(false,'\\[\\]','" + IMAGE + "'\\)"));

        server.stop();   // a search answer whose result holds no user_list
        // Loopback only, on the same port, answering every path with error_code 0 and a result
        // that lacks user_list.
        HttpServer noUserList = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), FACE_API_PORT), 0);
        noUserList.createContext("/", exchange -> {
            byte[] answer = "{\"error_code\":0,\"result\":{\"face_token\":\"t\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        noUserList.start();
        try {
            // An answer without user_list must also give false with an empty list rather than an
            // error.
            assertTrue(play(FaceLivenessExpActivity.class, "u2", FACE).matches("cb\\(false,'\\[\\]','" + IMAGE + "'\\)"));
        } finally {
            noUserList.stop(0);
            // Restarts the shared server whatever the assertion did, for the other tests.
            server = new FaceApiServer(FACE_API_PORT, AppConfig.apiKey, AppConfig.secretKey);
        }
    }

    @Test
    public void withoutTheFaceApiRegisterFailsAndVerifyToasts() throws Exception {
        // With nothing on the port, HTTP calls fail with IOException, which APIService reports as
        // NETWORK_ERROR.
        server.stop();
        try {
            // Register still returns a callback: false, an empty list and an empty image argument.
            assertEquals("cb(false,'[]','')", play(RegFaceLivenessExpActivity.class, "u3", FACE));
            // Verify returns no result intent at all and tells the user by toast instead.
            assertNull(play(FaceLivenessExpActivity.class, "u3", FACE));
            assertEquals("人脸校验不通过,请检查网络后重试", ShadowToast.getTextOfLatestToast());
        } finally {
            server = new FaceApiServer(FACE_API_PORT, AppConfig.apiKey, AppConfig.secretKey);
        }
    }

    /** The welcome page from the launcher, 2 s later; it closes then when it opened the H5 page. */
    private static WelcomeActivity welcome(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Granting these up front lets welcome(true) reach the finished state after 2 s.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // The clock advances in two 1 s steps: still open at 1 s, and at 2 s finished exactly when
        // granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(welcome.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(granted, welcome.isFinishing());
        return welcome;
    }

    private static void deny(Activity activity) {
        // Answers the activity's latest permission request with PERMISSION_DENIED for each
        // permission, under its own request code so checks such as PermissionManager's pass.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    }

    /** Opens the face page that the H5 page launched, plays the camera, hands the page's result back. */
    private static String pageResult(MainActivity page, String face) throws Exception {
        ShadowActivity.IntentForResult launched = shadowOf(page).getNextStartedActivityForResult();
        // LaunchHandler started it for a result with its fixed request code.
        assertEquals(LaunchHandler.REQUEST_CODE, launched.requestCode);
        FaceLivenessActivity facePage = liveness(launched.intent, face);
        // Hands the face page's result code and intent to MainActivity.onActivityResult, which
        // runs the callback in the WebView.
        shadowOf(page).receiveResult(launched.intent, shadowOf(facePage).getResultCode(), shadowOf(facePage).getResultIntent());
        return shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastEvaluatedJavascript();
    }

    /** The callback that the face page returns, or null when it returns none. */
    private static String play(Class<? extends FaceLivenessActivity> facePage, String userId, String face) throws Exception {
        // Started directly, without the H5 page, with the callback name cb and the given user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), facePage).putExtra("callbackMethod", "cb").putExtra("userId", userId);
        Intent result = shadowOf(liveness(intent, face)).getResultIntent();
        // Strips the {callback:'...'} wrapper and unescapes \' ; e.g.
        // {callback:'cb(true,\'[]\',\'\')'} becomes cb(true,'[]','').
        return result == null ? null : result.getStringExtra("pageResult").replaceAll("^\\{callback:'|'}$", "").replace("\\'", "'");
    }

    /** The face page, shown the face as its best image, once it has closed. */
    @SuppressWarnings("unchecked")
    private static FaceLivenessActivity liveness(Intent intent, String face) throws Exception {
        // The class comes from the intent, so one helper runs both register and verify pages.
        Class<? extends FaceLivenessActivity> type = (Class<? extends FaceLivenessActivity>) Class.forName(intent.getComponent().getClassName());
        FaceLivenessActivity facePage = Robolectric.buildActivity(type, intent).setup().get();
        HashMap<String, ImageInfo> images = new HashMap<>();
        // The opposite face goes under 0.5 and the given face under 0.9, so showsFace reveals
        // which entry the page sent on.
        images.put("a_b_0.5", new ImageInfo(OTHER_FACE.equals(face) ? FACE : OTHER_FACE));
        images.put("a_b_0.9", new ImageInfo(face));
        // The same map is passed as both image arguments, with status OK.
        facePage.onLivenessCompletion(FaceStatusNewEnum.OK, "OK", images, images, 1);
        // Face API answers arrive on APIService's worker and are posted to the main looper, so the
        // looper is idled in 10 ms steps, up to about 5 s, until the page finishes.
        for (int i = 0; i < 500 && !facePage.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(facePage.isFinishing());
        return facePage;
    }

    /** Whether the callback's image is FACE (dark on the left), the best image that the page was shown. */
    private static boolean showsFace(String callback) throws Exception {
        // Takes the last quoted Base64 argument before the closing parenthesis.
        String image = callback.replaceAll(".*,'(" + IMAGE + ")'\\)$", "$1");
        BufferedImage shown = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
        // Samples the left edge at mid-height: FACE is black there (red near 0) and OTHER_FACE
        // white (near 255), so JPEG noise stays far from 128.
        return new Color(shown.getRGB(0, shown.getHeight() / 2)).getRed() < 128;
    }

    private static String jpeg(Color left, Color right) {
        // Columns 0 to 31 get left, columns 32 to 63 get right.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(left);
        graphics.fillRect(0, 0, 32, 64);
        graphics.setColor(right);
        graphics.fillRect(32, 0, 32, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            // Called from static initialisers, which cannot throw the checked IOException.
            throw new AssertionError(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
