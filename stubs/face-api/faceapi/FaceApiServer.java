/* Stand-in for the cloud face API (token, user add, search), on the loopback; the tests and the README's start command run it. */
package faceapi;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class FaceApiServer {
    private static final int GRID = 16;

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> userInfo = new ConcurrentHashMap<>();   // "group/user" -> user_info
    private final Map<String, int[]> faces = new ConcurrentHashMap<>();       // "group/user" -> grey grid

    private interface Route {
        JSONObject answer(String query, JSONObject body) throws Exception;
    }

    public FaceApiServer(int port, String apiKey, String secretKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/oauth/2.0/token", (query, body) -> {
            if (!query.equals("grant_type=client_credentials&client_id=" + apiKey + "&client_secret=" + secretKey)) {
                return error(101, "invalid client");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // Tokens are kept for the life of this server and never expire, although expires_in is
            // reported; tokens from the cloud service lapse after the stated time.
            return new JSONObject().put("access_token", token).put("expires_in", 2592000);
        });
        route("/rest/2.0/face/v3/faceset/user/add", (query, body) -> {
            String key = body.getString("group_id") + "/" + body.getString("user_id");
            faces.put(key, grid(body.getString("image")));
            userInfo.put(key, body.optString("user_info"));
            return success(new JSONObject().put("face_token", UUID.randomUUID().toString()));
        });
        route("/rest/2.0/face/v3/search", (query, body) -> {
            String group = body.getString("group_id_list"), user = body.getString("user_id"), key = group + "/" + user;
            if (!faces.containsKey(key)) {
                return error(216611, "user is not exist");
            }
            JSONObject match = new JSONObject().put("group_id", group).put("user_id", user).put("user_info", userInfo.get(key))
                    .put("score", score(faces.get(key), grid(body.getString("image"))));
            return success(new JSONObject().put("face_token", UUID.randomUUID().toString()).put("user_list", new JSONArray().put(match)));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Face calls need a token that this server issued; a failing route closes the exchange unanswered. */
    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            JSONObject answer;
            try {
                if (path.startsWith("/oauth")) {
                    answer = route.answer(query, null);
                } else if (!tokens.contains(query.replace("access_token=", ""))) {
                    answer = error(110, "Access token invalid or no longer valid");
                } else {
                    answer = route.answer(query, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The image scaled to a GRID x GRID grey grid. */
    private static int[] grid(String base64) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        BufferedImage grey = new BufferedImage(GRID, GRID, BufferedImage.TYPE_BYTE_GRAY);
        grey.getGraphics().drawImage(image, 0, 0, GRID, GRID, null);
        return grey.getRaster().getPixels(0, 0, GRID, GRID, (int[]) null);
    }

    /** 100 for the same grid, falling with the mean grey difference. */
    private static double score(int[] a, int[] b) {
        double difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs(a[i] - b[i]);
        }
        return 100 - difference / a.length * 100 / 255;
    }

    private static JSONObject success(JSONObject result) throws JSONException {
        return new JSONObject().put("error_code", 0).put("error_msg", "SUCCESS").put("result", result);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message);
    }
}
