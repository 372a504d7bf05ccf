// Stand-in for the object storage (Aliyun OSS) that OSSUtils uploads to: PutObject with a V1 signature made from the STS credentials BackendServer issued.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the objects in memory, keyed by object key. Serves PUT of one bucket (the app's
 * BuildConfig.bucket), path style ("/bucket/key") or virtual-host style (Host "bucket.…").
 */
public class OssServer {
    public static final String BUCKET = com.elrafen.photoshootingtour.BuildConfig.bucket;

    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static volatile boolean sRefuseAll;
    private static final AtomicInteger REQUEST_ID = new AtomicInteger();

    private final HttpServer mServer;

    private OssServer(HttpServer server) {
        mServer = server;
    }

    public static OssServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", OssServer::handle);
        server.start();
        return new OssServer(server);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Objects that arrived: object key -> content. */
    public static Map<String, byte[]> objects() {
        return OBJECTS;
    }

    /** While true every request is answered 403 AccessDenied, as storage refusing uploads. */
    public static void setRefuseAll(boolean refuseAll) {
        sRefuseAll = refuseAll;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String bucket;
            String key;
            if (host != null && host.startsWith(BUCKET + ".")) {
                bucket = BUCKET;
                key = path.substring(1);
            } else {
                int slash = path.indexOf('/', 1);
                bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
                key = slash < 0 ? "" : path.substring(slash + 1);
            }
            if (!BUCKET.equals(bucket)) {
                error(exchange, 404, "NoSuchBucket", "no bucket " + bucket);
                return;
            }
            String denied = checkSignature(exchange, "/" + bucket + "/" + key);
            if (denied != null) {
                error(exchange, 403, denied, "request refused");
                return;
            }
            if (sRefuseAll) {
                error(exchange, 403, "AccessDenied", "uploads refused");
                return;
            }
            if (!"PUT".equals(exchange.getRequestMethod()) || key.isEmpty()) {
                error(exchange, 405, "MethodNotAllowed", "only PutObject");
                return;
            }
            // Objects live only in a static in-memory map that stop() does not clear, so they
            // outlast the server and are shared by every instance.
            OBJECTS.put(key, body);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            StringBuilder etag = new StringBuilder();
            for (byte b : md5) {
                etag.append(String.format("%02X", b));
            }
            exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            exchange.getResponseHeaders().add("x-oss-request-id", requestId());
            exchange.sendResponseHeaders(200, -1);
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * V1: Authorization "OSS <AccessKeyId>:<base64 HMAC-SHA1(secret, VERB\nContent-MD5\n
     * Content-Type\nDate\n + x-oss-* headers + /bucket/key)>", the STS token in
     * x-oss-security-token. Returns the error code, or null when the request is signed right.
     */
    private static String checkSignature(HttpExchange exchange, String resource) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            return "AccessDenied";
        }
        String accessKeyId = auth.substring(4, auth.lastIndexOf(':'));
        String signature = auth.substring(auth.lastIndexOf(':') + 1);
        String secret = BackendServer.stsSecret(accessKeyId);
        if (secret == null) {
            return "InvalidAccessKeyId";
        }
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        if (token == null || !token.equals(BackendServer.stsToken(accessKeyId))) {
            return "InvalidSecurityToken";
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, String.join(",", header.getValue()).trim());
            }
        }
        // Unlike OSS, the Date header is not compared with the clock, so no RequestTimeTooSkewed
        // error arises, and a Content-MD5 header is signed but never checked against the body.
        StringBuilder toSign = new StringBuilder()
                .append(exchange.getRequestMethod()).append('\n')
                .append(headerOrEmpty(exchange, "Content-MD5")).append('\n')
                .append(headerOrEmpty(exchange, "Content-Type")).append('\n')
                .append(headerOrEmpty(exchange, "Date")).append('\n');
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // The signed resource is only /bucket/key; subresources from the query string, which OSS
        // adds to the signed resource, are left out.
        toSign.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(signature) ? null : "SignatureDoesNotMatch";
    }

    private static String headerOrEmpty(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String id = requestId();
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + id + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.getResponseHeaders().add("x-oss-request-id", id);
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String requestId() {
        return String.format("STANDIN%08d", REQUEST_ID.incrementAndGet());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
