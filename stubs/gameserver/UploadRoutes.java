// Part of the game-server stand-in: where customer-service photos go, in place of the upload-token service
// (api/misc/upload/oss/adapted-files-token, bbg_upload_token_url) and Aliyun object storage (bbg_oss_end_point).
// The token service hands out temporary credentials; the object storage takes an object PUT as /<bucket>/<key>
// (the path style the OSS client uses on an IP endpoint) when the request is signed with such credentials
// (OSS signature V1), answers with its ETag, and serves it to anyone at the same path (a public-read bucket).
package gameserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploadRoutes {
    public static final String BUCKET = "sgzsdk-oss";

    /** Stored objects by their path, "/<bucket>/<key>". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private static final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    /** Issued credentials: accessKeyId -> {accessKeySecret, securityToken}. */
    private static final Map<String, String[]> credentials = new ConcurrentHashMap<>();

    static void register(HttpServer server) {
        GameServer.route("GET", "api/misc/upload/oss/adapted-files-token", request -> {
            String[] issued = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
            String accessKeyId = "STS." + UUID.randomUUID().toString().replace("-", "");
            credentials.put(accessKeyId, issued);
            JsonObject c = new JsonObject();
            c.addProperty("accessKeyId", accessKeyId);
            c.addProperty("accessKeySecret", issued[0]);
            c.addProperty("securityToken", issued[1]);
            JsonObject data = new JsonObject();
            data.add("credentials", c);
            return data;
        });
        server.createContext("/" + BUCKET + "/", UploadRoutes::object);
    }

    private static void object(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        GameServer.requests.add(method + " " + exchange.getRequestURI().getRawPath());
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().add("x-oss-request-id", requestId);
        if ("GET".equals(method)) {
            byte[] object = objects.get(path);
            if (object == null) {
                error(exchange, requestId, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", contentTypes.get(path));
            send(exchange, 200, object);
        } else if ("PUT".equals(method)) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String refusal = refusal(exchange, path, body);
            if (refusal != null) {
                error(exchange, requestId, 403, refusal, "The request is refused.");
                return;
            }
            objects.put(path, body);
            contentTypes.put(path, exchange.getRequestHeaders().getOrDefault("Content-Type", List.of("application/octet-stream")).get(0));
            exchange.getResponseHeaders().add("ETag", "\"" + HexFormat.of().withUpperCase().formatHex(digest("MD5", body)) + "\"");
            send(exchange, 200, new byte[0]);
        } else {
            error(exchange, requestId, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /** Why a PUT is refused (an OSS error code), or null when it is signed with issued credentials. */
    private static String refusal(HttpExchange exchange, String path, byte[] body) {
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0).trim()));
        String md5 = headers.getOrDefault("content-md5", "");
        if (!md5.isEmpty() && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", body)))) return "InvalidDigest";
        String authorization = headers.getOrDefault("authorization", "");
        int colon = authorization.lastIndexOf(':');
        String[] issued = authorization.startsWith("OSS ") && colon > 4 ? credentials.get(authorization.substring(4, colon)) : null;
        if (issued == null) return "InvalidAccessKeyId";
        if (!issued[1].equals(headers.get("x-oss-security-token"))) return "InvalidSecurityToken";
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n').append(md5).append('\n')
                .append(headers.getOrDefault("content-type", "")).append('\n').append(headers.getOrDefault("date", "")).append('\n');
        headers.forEach((k, v) -> {
            if (k.startsWith("x-oss-")) toSign.append(k).append(':').append(v).append('\n');
        });
        toSign.append(path);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(issued[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            return signature.equals(authorization.substring(colon + 1)) ? null : "SignatureDoesNotMatch";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, String requestId, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId
                + "</RequestId><HostId>" + exchange.getRequestHeaders().getFirst("Host") + "</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
